package app.login;

import android.content.IntentFilter;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import callback.CallbackRegistry;

import event.ProgressEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.util.AppUtils;

import v6.w_2;

/**
 * Interface fields are implicitly static final. Each is built once, when the interface is
 * initialized.
 */
public interface AppConstants {

  IntentFilter shutdownFilter = new IntentFilter("shutdown-event");

  w_2 httpClient = buildHttpClient();

  CallbackRegistry<ProgressEvent> callbacks = new CallbackRegistry<>();

  /**
   * Seven fixed threads shared by every user of this constant.
   */
  ExecutorService executor = Executors.newFixedThreadPool(7);

  RotateAnimation spinAnimation = buildSpinAnimation();

  /**
   * Build HTTP client.
   */
  static w_2 buildHttpClient() {
    w_2.b_2 builder = new w_2.b_2();
    TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    // Both timeouts are 15000 ms, that is 15 seconds.
    builder.t = w6.d_2.b("timeout", 15000L, timeUnit);
    builder.u = w6.d_2.b("timeout", 15000L, timeUnit);

    return new w_2(builder);
  }

  /**
   * Build spin animation.
   */
  static RotateAnimation buildSpinAnimation() {
    int unused = AppUtils.zero;
    // One full turn about the view's centre, half its width and half its height.
    RotateAnimation animation = new RotateAnimation(
        0.0f,
        360.f,
        RotateAnimation.RELATIVE_TO_SELF,
        0.5f,
        RotateAnimation.RELATIVE_TO_SELF,
        0.5f
    );

    // Each 450 ms turn repeats without end at constant speed.
    animation.setDuration(450);
    animation.setInterpolator(new LinearInterpolator());
    animation.setRepeatCount(Animation.INFINITE);

    return animation;
  }
}
