package app.login;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

  public final FirebaseAnalytics analytics;

  public static AnalyticsTracker instance;

  /**
   * Convenience contructor.
   * @param context Application context.
   */
  public AnalyticsTracker(Context context) {
    analytics = FirebaseAnalytics.getInstance(context);
  }

  /**
   * Acquire instance of analytics tracker.
   * @param context Application context.
   */
  public static synchronized AnalyticsTracker getInstance(Context context) {
    // Synchronized so that concurrent first calls here build one tracker. The application context
    // keeps the shared tracker from holding an Activity.
    if (null == instance)
      instance = new AnalyticsTracker(context.getApplicationContext());

    return instance;
  }

  /**
   * Add broadcast ID to bundle.
   * @param broadcastId Broadcast ID.
   */
  public final Bundle createBroadcastBundle(String broadcastId) {
    Bundle bundle = new Bundle();
    bundle.putString("broadcast_id", broadcastId);

    return bundle;
  }
}
