/*
 * Forwards each animation frame's value from a ValueAnimator to the behavior's i field through q,
 * skipping frames while i is null.
 */
package ui.sheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import x3.f_2;

public class BottomSheetAnimListener implements ValueAnimator.AnimatorUpdateListener {

  public final BottomSheetBehavior behavior;

  /**
   * Convenience constructor.
   * @param behavior Bottom Sheet Behavior.
   */
  public BottomSheetAnimListener(BottomSheetBehavior behavior) {
    this.behavior = behavior;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // The cast assumes a float-valued animator; any other value type throws ClassCastException.
    float interp = (Float) animation.getAnimatedValue();
    f_2 interp2 = behavior.i;

    if (null != interp2) {
      interp2.q(interp);
    }
  }
}
