/*
 * Handles a dialog click on MainActivity by an action code chosen at construction. Code 0 stops
 * DownloadService and closes the activity, and 1 shuts down the bound download service, if there
 * is one, and closes. Any other value asks for storage permission. Each branch dismisses the
 * dialog first.
 */
package app.login;

import android.content.DialogInterface;
import android.content.Intent;

import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.service.DownloadService;

public final class DialogActionListener implements DialogInterface.OnClickListener {

  public final int action;

  public final MainActivity activity;

  /**
   * Convenience constructor.
   * @param activity Main Activity.
   * @param kind Listener kind.
   */
  public DialogActionListener(MainActivity activity, int kind) {
    action = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (action) {
      case 0:
        activity.getClass();
        dialog.dismiss();
        activity.stopService(new Intent(
            activity,
            DownloadService.class
        ));
        activity.finish();
        break;

      case 1:
        activity.getClass();
        dialog.dismiss();

        // downloadService may be null, in which case the activity just finishes; shutdown receives
        // false.
        if (null != activity.downloadService)
          activity.downloadService.shutdown(false);

        activity.finish();
        break;

      default:
        MainActivity activity = this.activity;
        activity.getClass();
        dialog.dismiss();
        activity.requestStoragePermission();
    }
  }
}
