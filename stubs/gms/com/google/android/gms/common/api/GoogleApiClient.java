// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> m_callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            m_callbacks.add(callbacks);
            return this;
        }

        // Connecting never fails here, so the listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(m_callbacks);
        }
    }

    private final List<ConnectionCallbacks> m_callbacks;
    private boolean m_bConnecting = false;
    private boolean m_bConnected = false;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        m_callbacks = callbacks;
    }

    // Like the real client, a call while connecting or connected does nothing.
    public synchronized void connect() {
        if (m_bConnecting || m_bConnected)
            return;
        m_bConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (GoogleApiClient.this) {
                    m_bConnecting = false;
                    m_bConnected = true;
                }
                for (ConnectionCallbacks callbacks : m_callbacks)
                    callbacks.onConnected(null);
            }
        });
    }

    public synchronized boolean isConnecting() {
        return m_bConnecting;
    }
}
