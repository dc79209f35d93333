// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Date;

public final class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    private final DriveId m_id;
    final String m_sTitle;
    final String m_sMimeType;
    final Date m_dCreated;
    private byte[] m_content = new byte[0];

    DriveFile(DriveId id, String sTitle, String sMimeType, Date dCreated) {
        m_id = id;
        m_sTitle = sTitle;
        m_sMimeType = sMimeType;
        m_dCreated = dCreated;
    }

    public DriveId getDriveId() {
        return m_id;
    }

    synchronized byte[] getContent() {
        return m_content;
    }

    synchronized void setContent(byte[] content) {
        m_content = content;
    }

    // The listener is for download progress, which there is none of here.
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int nMode, Object listener) {
        if (nMode != MODE_READ_ONLY && nMode != MODE_WRITE_ONLY)
            return DriveApi.contentsResult(Status.FAILURE, null);
        return DriveApi.contentsResult(Status.SUCCESS, new DriveContents(this));
    }
}
