/*
 * Handles a click in a confirmation dialog for one of two targets, fixed by the constructor used:
 * a download task (kind 0) or the settings screen (kind 1). The dialog's button argument is
 * ignored, and the stored kind alone chooses the action.
 */
package app.login;

import android.content.DialogInterface;

import app.capture.download.SnagDownloadTask;
import app.settings.prefs.SettingsFragment;

import com.quavitix.app.snagscope.CaptureStatus;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {

  public final Object target;

  public final int kind;

  /**
   * Convenience constructor.
   * @param task Download task.
   */
  public ConfirmDialogListener(SnagDownloadTask task) {
    kind = 0;
    target = task;
  }

  /**
   * Convenience constructor.
   * @param fragment Settings Fragment.
   */
  public ConfirmDialogListener(SettingsFragment fragment) {
    kind = 1;
    target = fragment;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0:
        SnagDownloadTask task = (SnagDownloadTask) target;

        dialog.dismiss();
        task.setState(CaptureStatus.DONE, null);
        break;

      // Reached only for kind 1, since the constructors set no other value; this branch does not
      // dismiss the dialog itself.
      default:
        SettingsFragment fragment = (SettingsFragment) target;
        fragment.saveBooleanPref(
            fragment.generalPrefs,
            fragment.trendingPref,
            fragment.trendingKey,
            Boolean.TRUE
        );

        AnalyticsTracker.getInstance(fragment.getAppContext()).analytics.logEvent(
            "trending_enabled",
            null
        );
    }
  }
}
