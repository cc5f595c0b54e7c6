package app.login;

import android.app.Dialog;
import android.view.View;

import com.quavitix.app.snagscope.MainActivity;

public class DismissDialogListener implements View.OnClickListener {

  public final Dialog dialog;

  /**
   * Convenience constructor.
   * @param activity MainActivity.
   * @param dialog Dialog to dismiss.
   */
  public DismissDialogListener(MainActivity activity, Dialog dialog) {
    // The activity argument is not kept. Only the dialog is stored and dismissed.
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
  }
}
