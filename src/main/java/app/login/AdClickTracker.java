/*
 * Listens for ad-open events and records one analytics event named after the MainActivity tab
 * selected at that moment. Tabs 0 to 3 are tested in order and the first match wins; with none
 * selected, nothing is logged.
 */
package app.login;

import com.google.android.gms.ads.AdListener;
import com.quavitix.app.snagscope.MainActivity;

public class AdClickTracker extends AdListener {

  public final MainActivity activity;

  /**
   * Convenience constructor.
   * @param activity Main Activity.
   */
  public AdClickTracker(MainActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onAdOpened() {
    super.onAdOpened();

    // For example, with tab 2 selected, tabs 0 and 1 fail and "ad_click_following" is logged with
    // a null parameter bundle.
    if (activity.isTabSelected(0L)) {
      AnalyticsTracker.getInstance(activity).analytics.logEvent(
          "ad_click_capture",
          null
      );
    }

    else if (activity.isTabSelected(1L)) {
      AnalyticsTracker.getInstance(activity).analytics.logEvent(
          "ad_click_downloads",
          null
      );
    }

    else if (activity.isTabSelected(2L)) {
      AnalyticsTracker.getInstance(activity).analytics.logEvent(
          "ad_click_following",
          null
      );
    }

    else if (activity.isTabSelected(3L)) {
      AnalyticsTracker.getInstance(activity).analytics.logEvent(
          "ad_click_trending",
          null
      );
    }
  }
}
