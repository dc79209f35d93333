// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the folder's files in an in-memory list, where Google Play services works through the
 * Drive service: createFile adds a file and listChildren copies the list under the folder's lock;
 * the client argument is ignored.
 */
public final class DriveFolder {
    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    private final DriveId m_id;
    private final List<DriveFile> m_files = new ArrayList<DriveFile>();
    private long m_lNextId = 1;

    DriveFolder(DriveId id) {
        m_id = id;
    }

    public DriveId getDriveId() {
        return m_id;
    }

    synchronized DriveFile find(DriveId id) {
        for (DriveFile file : m_files)
            if (file.getDriveId().equals(id))
                return file;
        return null;
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        final List<Metadata> children = new ArrayList<Metadata>();
        synchronized (this) {
            for (DriveFile file : m_files)
                children.add(new Metadata(file));
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult() {
            public Status getStatus() {
                return Status.SUCCESS;
            }

            public MetadataBuffer getMetadataBuffer() {
                return new MetadataBuffer(children);
            }
        });
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        final DriveFile file;
        synchronized (this) {
            file = new DriveFile(new DriveId(m_id.m_lId * 1000 + m_lNextId++), changeSet.m_sTitle, changeSet.m_sMimeType, new Date());
            m_files.add(file);
        }
        file.setContent(contents.getBytes());
        return new PendingResult<DriveFileResult>(new DriveFileResult() {
            public Status getStatus() {
                return Status.SUCCESS;
            }

            public DriveFile getDriveFile() {
                return file;
            }
        });
    }
}
