/*
 * Handles the positive answer of a delete confirmation raised from DownloadActionDialog. Mode 0
 * deletes the dialog's own download, and any other mode deletes every task in the download manager
 * except those whose capture is still running. Each path dismisses the confirmation first.
 */
package app.download;

import android.content.DialogInterface;

import app.capture.download.SnagDownloadTask;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final DownloadActionDialog dialog;
    public final int mode;

    public ConfirmDialogListener(DownloadActionDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, int id) {
        switch (this.mode) {
            case 0:
                dialogInterface.dismiss();
                // deleteThen(null) passes no follow-up step. The restart path in
                // DownloadActionListener passes a StartTaskCallable here instead.
                this.dialog.download.deleteThen(null);
                return;
            default:
                dialogInterface.dismiss();
                for (SnagDownloadTask task : this.dialog.getDownloadManager().tasks) {
                    SnagDownloadTask.CaptureTask job = task.captureTask;
                    // Captures that are still running are kept.
                    if (!(job != null && job.capturing)) {
                        // A task whose captureTask is null counts as not capturing, so it is
                        // deleted too.
                        task.deleteThen(null);
                    }
                }
                return;
        }
    }
}
