/*
 * Receives the Boolean result of a WebView cookie flush; the constructor takes the login activity
 * but keeps no reference to it.
 */
package app.login;

import android.webkit.ValueCallback;


import com.quavitix.app.snagscope.TwitterLoginActivity;

public class CookieFlushCallback implements ValueCallback<Boolean> {
    public CookieFlushCallback(final TwitterLoginActivity activity) {

    }

    @Override
    public void onReceiveValue(final Boolean value) {
        String.valueOf(value);
    }
}
