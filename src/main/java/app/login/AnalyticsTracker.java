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

  /**
   * Logs the start of a capture with its broadcast id, stream type, user and status.
   */
  public final void trackBroadcastStart(String broadcastId, String type, String userName, String status) {
    Bundle bundle = createBroadcastBundle(broadcastId);
    bundle.putString("broadcast_type", type);
    bundle.putString("user_name", userName);
    bundle.putString("broadcast_status", status);
    analytics.logEvent("broadcast_start", bundle);
  }
}
