package ui.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import i0.d_2;

public class AccessibilityStateAction implements d_2 {

  public final BottomSheetBehavior behavior;

  public final int state;

  /**
   * Convenience constructor.
   * @param behavior Bottom Sheet Behavior.
   * @param state Sheet state.
   */
  public AccessibilityStateAction(BottomSheetBehavior behavior, int state) {
    this.behavior = behavior;
    this.state = state;
  }

  /**
   * Passes the stored state to behavior.B. Always returns true, whatever the view or arguments.
   */
  @Override
  public boolean a(View view, d_2.a_2 arguments) {
    behavior.B(state);
    return true;
  }
}
