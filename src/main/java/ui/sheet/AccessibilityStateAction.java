package ui.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public class AccessibilityStateAction implements AccessibilityViewCommand {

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
   * Passes the stored state to behavior.setState. Always returns true, whatever the view or arguments.
   */
  @Override
  public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
    behavior.setState(state);
    return true;
  }
}
