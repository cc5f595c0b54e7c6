/*
 * Ends the Periscope login step after the Twitter callback, sending the result back through the
 * activity that the web view client holds. On success the returned cookie goes into the result
 * intent under "loginCookie" with result code -1, which is Activity.RESULT_OK. On error a toast is
 * shown and the result is RESULT_CANCELED. Both paths then load the auth page and dispose the
 * subscription, which releases the upstream handle after the single terminal event.
 */
package app.login;

import android.content.Intent;

import io.reactivex.internal.disposables.DisposableHelper;
import app.rx.DisposableObserver;
import ui.ToastHelper;

import com.quavitix.app.snagscope.TwitterLoginActivity;
import com.quavitix.app.snagscope.api.data.LoginTwitterResponse;

public class LoginResultCallback extends DisposableObserver<LoginTwitterResponse> {
    public final LoginWebViewClient client;

    public LoginResultCallback(final LoginWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(final LoginTwitterResponse response) {
        response.getUser().getUsername();
        response.getCookie();
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("loginCookie", response.getCookie());
        this.client.activity.setResult(-1, returnIntent);
        TwitterLoginActivity.loadAuthPage(this.client.activity);
        DisposableHelper.dispose(this.upstream);
    }

    @Override
    public void onError(final Throwable e) {
        this.client.activity.accessToken.getScreenName();
        this.client.activity.accessToken.getUserId();
        ToastHelper.makeText(this.client.activity.getApplicationContext(), "Unable to log into Periscope.", 0).toast.show();
        this.client.activity.setResult(LoginWebViewClient.RESULT_CANCELED);
        TwitterLoginActivity.loadAuthPage(this.client.activity);
        DisposableHelper.dispose(this.upstream);
    }
}
