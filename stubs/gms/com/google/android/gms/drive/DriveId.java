// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.drive;

public final class DriveId {
    final long m_lId;

    DriveId(long lId) {
        m_lId = lId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && ((DriveId) other).m_lId == m_lId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_lId);
    }

    @Override
    public String toString() {
        return "DriveId:" + m_lId;
    }
}
