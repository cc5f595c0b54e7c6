package com.quavitix.app.snagscope;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.login.AppConstants;
import app.login.LoginWebViewClient;
import app.login.TwitterActionRunnable;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;
import ui.BaseActivity;

/**
 * Links the Periscope account: signs in to Twitter in a web view (OAuth), then logs into
 * Periscope with the Twitter access token. The result goes back to the caller, with the session
 * cookie in the "loginCookie" extra on success.
 */
public class TwitterLoginActivity extends BaseActivity {
    public static final Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
            .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
            .setOAuthConsumerSecret("")
            .setOAuthRequestTokenURL(AppConstants.serverUrl("https://api.twitter.com/oauth/request_token"))
            .setOAuthAuthorizationURL(AppConstants.serverUrl("https://api.twitter.com/oauth/authorize"))
            .setOAuthAccessTokenURL(AppConstants.serverUrl("https://api.twitter.com/oauth/access_token"))
            .build()).getInstance();

    public RequestToken requestToken;
    public AccessToken accessToken;
    public WebView loginView;

    /**
     * Leaves the sign-in page once the login has a result: clears the web view and its cookies,
     * then finishes.
     */
    public static void loadAuthPage(TwitterLoginActivity activity) {
        activity.runOnUiThread(new TwitterActionRunnable(activity, 1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(app.util.AppSettings.getThemeIndex(getApplicationContext()));
        loginView = new WebView(this);
        loginView.setWebViewClient(new LoginWebViewClient(this));
        setContentView(loginView);
        // The request token is fetched off the main thread; the runnable then brings this
        // activity back with onNewIntent, which opens the authorization page.
        new Thread(new TwitterActionRunnable(this, 0)).start();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (requestToken != null) {
            loginView.loadUrl(AppConstants.serverUrl(requestToken.getAuthorizationURL()));
        }
    }
}
