/*
 * On confirmation, removes the MediaStore video row for the capture's file name in the output
 * directory, then saves the capture through CaptureSaver.saveCapture. The row query is built to
 * suit the running API level. The delete always runs before the save, so saving starts only after
 * the old entry has been removed.
 */
package app.login;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.capture.download.SnagDownloadTask;

import app.util.StringUtils;

import com.quavitix.app.snagscope.CaptureSaver;


import java.io.File;

public final class DeleteFileListener implements DialogInterface.OnClickListener {

  public final CaptureSaver manager;

  public final SnagDownloadTask task;

  public final File file;

  /**
   * Convenience constructor.
   * @param manager Capture Manager.
   * @param task Download task.
   * @param file Capture file.
   */
  public DeleteFileListener(CaptureSaver manager, SnagDownloadTask task, File file) {
    this.manager = manager;
    this.task = task;
    this.file = file;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    CaptureSaver manager = this.manager;
    SnagDownloadTask task = this.task;
    File file = this.file;

    // getClass() throws NullPointerException on a null manager, which stops the method before the
    // dialog is dismissed.
    manager.getClass();
    dialog.dismiss();

    String name = manager.buildFileName();

    StringBuilder builder = new StringBuilder();
    String[] selectionArgs;

    // On API 29 and above, rows match on relative_path and _display_name. Older releases match the
    // absolute _data path of the file in that directory.
    if (Build.VERSION.SDK_INT >= 29) {
      builder.append("relative_path");
      builder.append(" = ? AND ");
      builder.append("_display_name");
      builder.append(" = ?");
      selectionArgs = new String[]{ manager.getOutputDirectory(), name };
    }

    else {
      String path = manager.getOutputDirectory();

      builder.append("_data");
      builder.append(" = ?");
      // For example, output directory "/storage/Movies/App" and name "clip.mp4" give the single
      // argument "/storage/Movies/App/clip.mp4".
      selectionArgs = new String[]{
          new File(
          path,
          name
      ).getPath()};
    }

    StringUtils.logArgs(selectionArgs);

    Uri external = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    String selection = builder.toString();

    // The number of rows deleted is ignored, so zero matches still lead on to the save.
    manager.resolver.delete(
        external,
        selection,
        selectionArgs
    );

    manager.saveCapture(task, file);
  }
}
