package ui.sheet;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import q3.q_2;

/**
 * Holds the behavior and the hidden flag given at construction. Neither can be reassigned.
 */
public class SheetDismissListener implements q_2.a_2 {

  public final BottomSheetBehavior behavior;

  public final boolean hidden;

  /**
   * Convenience constructor.
   * @param behavior Bottom Sheet Behavior.
   * @param hidden Sheet state.
   */
  public SheetDismissListener(BottomSheetBehavior behavior, boolean hidden) {
    this.behavior = behavior;
    this.hidden = hidden;
  }
}
