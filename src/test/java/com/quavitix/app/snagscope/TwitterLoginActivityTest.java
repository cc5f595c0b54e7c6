package com.quavitix.app.snagscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quavitix.app.snagscope.api.Periscope;
import com.quavitix.app.snagscope.api.data.Session;
import com.quavitix.app.snagscope.ui.settings.SettingsActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.settings.prefs.SettingsFragment;
import app.util.AppSettings;
import testing.AppTesting;

/** Job 12: linking the Periscope account through the Twitter sign-in, and unlinking it. */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginActivityTest {
    private ActivityController<SettingsActivity> settings;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        AppTesting.server();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.pref_content);
    }

    /**
     * Switches the link on, runs the sign-in it starts as the user would (with the verifier the
     * sign-in page gives ("") or a wrong one, or its Cancel link (null)) and hands the result back
     * to the settings screen.
     */
    private TwitterLoginActivity link(String verifier) throws Exception {
        fragment.periscopeLinkPref.performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings.get()).getNextStartedActivityForResult();
        Intent login = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(TwitterLoginActivity.class.getName(), login.getComponent().getClassName());
        ActivityController<TwitterLoginActivity> controller = Robolectric.buildActivity(TwitterLoginActivity.class, login).setup();
        TwitterLoginActivity activity = controller.get();
        // The request token comes on a thread, which then brings the activity back to open the page.
        AppTesting.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        String page = shadowOf(activity.loginView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(AppTesting.server().url() + "/oauth/authorize?oauth_token="));
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page's links go to the app's callback: Sign in with the token and verifier, Cancel with "denied".
        Matcher link = Pattern.compile("href=\"([^\"]*oauth_verifier=)(\\w+)\".*href=\"([^\"]*denied=\\w+)\"", Pattern.DOTALL).matcher(html);
        assertTrue(html, link.find());
        String callback = verifier == null ? link.group(3) : link.group(1) + (verifier.isEmpty() ? link.group(2) : verifier);
        // The client loads the wait page itself, so the web view is told not to follow the callback.
        assertTrue(shadowOf(activity.loginView).getWebViewClient().shouldOverrideUrlLoading(activity.loginView, callback));
        AppTesting.waitFor(activity::isFinishing, 15000);
        // The result goes back to the settings screen under the code it started the sign-in with.
        shadowOf(settings.get()).callOnActivityResult(started.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private boolean linked() {
        return AppSettings.getGeneralPrefs(AppTesting.app()).getBoolean(fragment.periscopeLinkKey, false);
    }

    @Test
    public void signInStoresTheCookieAndUnlinkingDropsIt() throws Exception {
        TwitterLoginActivity activity = link("");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String cookie = shadowOf(activity).getResultIntent().getStringExtra("loginCookie");
        assertNotNull(cookie);
        assertEquals(cookie, AppSettings.getPeriscopeCookie(AppTesting.app()));
        // A session of the replacement's Periscope: it opens the followed users' feed.
        assertFalse(Periscope.api.followingBroadcastFeed(new Session(cookie)).blockingGet().isEmpty());
        assertTrue(linked());
        assertTrue(fragment.periscopeLinkPref.isChecked());

        fragment.periscopeLinkPref.performClick();
        assertNull(AppSettings.getPeriscopeCookie(AppTesting.app()));
        assertFalse(linked());
    }

    @Test
    public void refusedSignInStoresNoCookie() throws Exception {
        endsRefused(link("0"));
    }

    @Test
    public void cancelledSignInEndsRefused() throws Exception {
        endsRefused(link(null));
    }

    @Test
    public void failedRequestTokenEndsRefused() throws Exception {
        AppTesting.server().refuseSignIn(true);
        try {
            fragment.periscopeLinkPref.performClick();
            ShadowActivity.IntentForResult started = shadowOf(settings.get()).getNextStartedActivityForResult();
            TwitterLoginActivity activity = Robolectric.buildActivity(TwitterLoginActivity.class, started.intent).setup().get();
            AppTesting.waitFor(activity::isFinishing, 15000);
            shadowOf(settings.get()).callOnActivityResult(started.requestCode, shadowOf(activity).getResultCode(), null);
            shadowOf(Looper.getMainLooper()).idle();
            endsRefused(activity);
        } finally {
            AppTesting.server().refuseSignIn(false);
        }
    }

    private void endsRefused(TwitterLoginActivity activity) {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(ShadowToast.showedToast("Unable to log into Periscope."));
        assertNull(AppSettings.getPeriscopeCookie(AppTesting.app()));
        assertFalse(linked());
        assertFalse(fragment.periscopeLinkPref.isChecked());
    }
}
