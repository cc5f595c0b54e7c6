package app.login;

import android.content.DialogInterface;

import app.capture.download.SnagDownloadTask;

import com.quavitix.app.snagscope.CaptureSaver;

import java.io.File;

public final class DuplicateNameListener implements DialogInterface.OnClickListener {

  public final CaptureSaver manager;

  public final int copyIndex;

  public final SnagDownloadTask task;

  public final File file;

  /**
   * Convenience constructor.
   * @param manager Capture Manager.
   * @param index Copy index.
   * @param task Download task.
   * @param file Capture file.
   */
  public DuplicateNameListener(
      CaptureSaver manager,
      int index,
      SnagDownloadTask task,
      File file
  ) {
    this.manager = manager;
    copyIndex = index;
    this.task = task;
    this.file = file;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    CaptureSaver manager = this.manager;
    int copyIndex = this.copyIndex;
    SnagDownloadTask task = this.task;
    File file = this.file;
    // getClass() throws NullPointerException if manager is null.
    manager.getClass();

    dialog.dismiss();
    // The suffix stays on manager.fileName. For example, "clip" with index 2 becomes "clip (2)",
    // and a second click gives "clip (2) (2)".
    manager.fileName = manager.fileName + " (" + copyIndex + ")";

    manager.saveCapture(task, file);
  }
}
