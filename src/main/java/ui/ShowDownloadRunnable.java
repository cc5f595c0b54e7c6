package ui;

import android.widget.Toast;

import com.quavitix.app.snagscope.CaptureSaver;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.TwitterLoginActivity;
import com.quavitix.app.snagscope.api.Periscope;
import com.quavitix.app.snagscope.api.data.LoginTwitter;

import app.login.LoginResultCallback;
import app.login.LoginWebViewClient;
import io.reactivex.android.schedulers.AndroidSchedulers;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * One runnable, one kind per caller: 0 hands a URL to the main screen's download queue, 1 shows
 * a save error of a CaptureSaver, 2 finishes a Twitter sign-in by logging into Periscope with
 * the access token for the OAuth verifier.
 */
public final class ShowDownloadRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final String text;

    public ShowDownloadRunnable(MainActivity activity, String url) {
        this(0, activity, url);
    }

    public ShowDownloadRunnable(CaptureSaver saver, String message) {
        this(1, saver, message);
    }

    public ShowDownloadRunnable(LoginWebViewClient client, String oauthVerifier) {
        this(2, client, oauthVerifier);
    }

    private ShowDownloadRunnable(int kind, Object target, String text) {
        this.kind = kind;
        this.target = target;
        this.text = text;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((MainActivity) target).enqueueDownload(text);
                break;
            case 1:
                ToastHelper.makeText(((CaptureSaver) target).context, text, Toast.LENGTH_SHORT).toast.show();
                break;
            default:
                LoginWebViewClient client = (LoginWebViewClient) target;
                TwitterLoginActivity activity = client.activity;
                try {
                    // A cancelled sign-in brings no verifier: it ends as a refused one does.
                    if (text == null) {
                        throw new TwitterException("sign-in cancelled");
                    }
                    AccessToken token = TwitterLoginActivity.twitter.getOAuthAccessToken(activity.requestToken, text);
                    activity.accessToken = token;
                    LoginTwitter body = new LoginTwitter();
                    body.setBundleId(activity.getPackageName());
                    body.setUserId(String.valueOf(token.getUserId()));
                    body.setUserName(token.getScreenName());
                    body.setSessionKey(token.getToken());
                    body.setSessionSecret(token.getTokenSecret());
                    // The result (a toast on failure) is handled on the main thread.
                    Periscope.api.loginTwitter(body).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoginResultCallback(client));
                } catch (TwitterException e) {
                    // Refused before Periscope: there is no access token for LoginResultCallback.onError
                    // to read, so its steps are taken here: the toast, no cookie, the page closed.
                    activity.runOnUiThread(() -> {
                        ToastHelper.makeText(activity.getApplicationContext(), "Unable to log into Periscope.", Toast.LENGTH_SHORT).toast.show();
                        activity.setResult(LoginWebViewClient.RESULT_CANCELED);
                        TwitterLoginActivity.loadAuthPage(activity);
                    });
                }
                break;
        }
    }
}
