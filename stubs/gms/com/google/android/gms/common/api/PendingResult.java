// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

// The work is already done when this is made: callbacks get the result on the main thread, await
// returns it at once.
public final class PendingResult<R extends Result> {
    private final R m_result;

    public PendingResult(R result) {
        m_result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onResult(m_result);
            }
        });
    }

    public R await() {
        return m_result;
    }
}
