// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    private final int m_nErrorCode;

    public ConnectionResult(int nErrorCode) {
        m_nErrorCode = nErrorCode;
    }

    public int getErrorCode() {
        return m_nErrorCode;
    }

    // There is no account picker or Play services update to offer here.
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int nRequestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }
}
