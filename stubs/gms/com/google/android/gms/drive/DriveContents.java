// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Reads the file it was opened from; what is written replaces the file's bytes on commit, or
// becomes a new file's bytes in DriveFolder.createFile.
public final class DriveContents {
    private final DriveFile m_file;
    private final ByteArrayOutputStream m_written = new ByteArrayOutputStream();

    DriveContents(DriveFile file) {
        m_file = file;
    }

    byte[] getBytes() {
        return m_written.toByteArray();
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(m_file != null ? m_file.getContent() : new byte[0]);
    }

    public OutputStream getOutputStream() {
        return m_written;
    }

    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        if (m_file == null)
            return new PendingResult<Status>(Status.FAILURE);
        m_file.setContent(getBytes());
        return new PendingResult<Status>(Status.SUCCESS);
    }
}
