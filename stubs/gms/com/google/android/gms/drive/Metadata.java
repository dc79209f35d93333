// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.drive;

import java.util.Date;

public final class Metadata {
    private final DriveFile m_file;

    Metadata(DriveFile file) {
        m_file = file;
    }

    public String getTitle() {
        return m_file.m_sTitle;
    }

    public Date getCreatedDate() {
        return m_file.m_dCreated;
    }

    public DriveId getDriveId() {
        return m_file.getDriveId();
    }

    public boolean isDataValid() {
        return true;
    }

    // Nothing here deletes a file, so none is ever in the trash.
    public boolean isTrashed() {
        return false;
    }
}
