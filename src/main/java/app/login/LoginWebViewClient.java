package app.login;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavitix.app.snagscope.TwitterLoginActivity;

import ui.ShowDownloadRunnable;

public class LoginWebViewClient extends WebViewClient {
    public static final int RESULT_CANCELED = 0;
    public final TwitterLoginActivity activity;

    public LoginWebViewClient(final TwitterLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        // The OAuth callback is handled off the UI thread; every other URL is loaded normally.
        if (url != null && url.startsWith("twittersdk://callback?version=1.5.0.78&app=YOUR_TWITTER_CONSUMER_KEY")) {
            // The verifier comes from the callback URL's query string and is null when the
            // parameter is absent (a cancelled sign-in), which the runnable ends as a refused one.
            final String oauthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
            this.activity.loginView.loadUrl("file:///android_asset/html/please_wait.html");

            // The wait page is requested before the thread starts, so it is what the user sees
            // while the runnable works.
            new Thread(new ShowDownloadRunnable(this, oauthVerifier)).start();
        } else {
            webView.loadUrl(url);
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
        // Delegates to the String overload so both WebView callback versions share one path.
        this.shouldOverrideUrlLoading(webView, request.getUrl().toString());
        return true;
    }
}
