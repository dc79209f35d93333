// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status SUCCESS = new Status(true);
    public static final Status FAILURE = new Status(false);
    private final boolean m_bSuccess;

    private Status(boolean bSuccess) {
        m_bSuccess = bSuccess;
    }

    public boolean isSuccess() {
        return m_bSuccess;
    }

    public Status getStatus() {
        return this;
    }
}
