/*
 * Accepts the ads SDK's initialization-complete callback and ignores both the reported status and
 * the activity passed to its constructor, which is not kept.
 */
package app.login;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.quavitix.app.snagscope.MainActivity;

public class AdsInitListener implements OnInitializationCompleteListener {

  public AdsInitListener(MainActivity activity) {

  }

  @Override
  public void onInitializationComplete(InitializationStatus status) { }
}
