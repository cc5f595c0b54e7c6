/*
 * Runs one of two steps of Twitter sign-in for TwitterLoginActivity, chosen by the action code.
 * Code 0 fetches an OAuth request token and opens the login screen. Any other value stops the
 * login web view, clears its history and session cookies, and finishes the activity.
 */
package app.login;

import android.content.Intent;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.quavitix.app.snagscope.TwitterLoginActivity;

import twitter4j.TwitterException;

import ui.ToastHelper;

public final class TwitterActionRunnable implements Runnable {

  public final int action;

  public final TwitterLoginActivity activity;

  /**
   * Convenience constructor.
   * @param activity Twitter login Activity.
   * @param kind Action to be performed.
   */
  public TwitterActionRunnable(TwitterLoginActivity activity, int kind) {
    action = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    TwitterLoginActivity activity;
    int action = this.action;

    switch (action) {
      case 0:
        activity = this.activity;
        activity.getClass();
        try {
          TwitterLoginActivity.twitter.setOAuthAccessToken(null);
          // getOAuthRequestToken performs a network request, which Android refuses on the main
          // thread; the failure toast is therefore posted through runOnUiThread.
          activity.requestToken = TwitterLoginActivity.twitter.getOAuthRequestToken(
              "twittersdk://callback?version=1.5.0.78&app=YOUR_TWITTER_CONSUMER_KEY"
          );

          activity.startActivity(new Intent(
              activity,
              TwitterLoginActivity.class
          ));
        } catch (TwitterException e) {
          // The sign-in then ends as a refused one: the message, a cancelled result, the page closed.
          activity.runOnUiThread(() -> ToastHelper.makeText(this.activity.getApplicationContext(), "Unable to log into Periscope.", 0).toast.show());
          activity.setResult(LoginWebViewClient.RESULT_CANCELED);
          TwitterLoginActivity.loadAuthPage(activity);
        }
        break;

      default:
        activity = this.activity;

        activity.loginView.stopLoading();
        activity.loginView.clearHistory();

        CookieManager cookie = CookieManager.getInstance();

        // From API 21 the session cookies are removed asynchronously, with CookieFlushCallback
        // notified, and finish() below runs without waiting for it; older releases use the
        // synchronous call.
        if (Build.VERSION.SDK_INT >= 21) {
          ValueCallback<Boolean> func = new CookieFlushCallback(activity);
          cookie.removeSessionCookies(func);
        }

        else {
          cookie.removeSessionCookie();
        }

        activity.finish();
    }
  }
}
