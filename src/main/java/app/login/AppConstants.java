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

import okhttp3.OkHttpClient;

/**
 * Interface fields are implicitly static final. Each is built once, when the interface is
 * initialized.
 */
public interface AppConstants {

  IntentFilter shutdownFilter = new IntentFilter("shutdown-event");

  OkHttpClient httpClient = buildHttpClient();

  CallbackRegistry<ProgressEvent> callbacks = new CallbackRegistry<>();

  /**
   * Seven fixed threads shared by every user of this constant.
   */
  ExecutorService executor = Executors.newFixedThreadPool(7);

  RotateAnimation spinAnimation = buildSpinAnimation();

  /**
   * Build HTTP client.
   */
  static OkHttpClient buildHttpClient() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    // Both timeouts are 15000 ms, that is 15 seconds.
    builder.connectTimeout(15000L, timeUnit);
    builder.readTimeout(15000L, timeUnit);

    return builder.build();
  }

  /**
   * Points an outside address at the replacement server when the system property
   * "snagscope.server" (for example http://127.0.0.1:8089) is set: its scheme and host are
   * swapped, its path and query kept. Unset, the address stands as written.
   */
  static String serverUrl(String url) {
    String server = System.getProperty("snagscope.server");
    return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
  }

  /**
   * Build spin animation.
   */
  static RotateAnimation buildSpinAnimation() {
    int unused = AppUtils.DEBUG;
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
