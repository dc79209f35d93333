// Stand-in for Google Play services, which does not exist on this host (see README): only what
// MainActivity calls, with the Drive files kept in memory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class DriveApi {
    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    // The one folder that every file lives in, for the life of the process.
    private static final DriveFolder ROOT = new DriveFolder(new DriveId(0));

    DriveApi() {
    }

    static PendingResult<DriveContentsResult> contentsResult(final Status status, final DriveContents contents) {
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            public Status getStatus() {
                return status;
            }

            public DriveContents getDriveContents() {
                return contents;
            }
        });
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return contentsResult(Status.SUCCESS, new DriveContents(null));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return ROOT;
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return ROOT.getDriveId().equals(id) ? ROOT : null;
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return ROOT.find(id);
    }
}
