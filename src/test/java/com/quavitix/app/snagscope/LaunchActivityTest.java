/*
 * Starts LaunchActivity with main, send and view intents and checks where each is routed. A plain
 * launch opens MainActivity. A shared watch link goes to DownloadService with the link as
 * EXTRA_TEXT. A shared Twitter status link is first resolved to its watch link. A pscp.tv view
 * link arrives at the service as the link watchUrl builds.
 */
package com.quavitix.app.snagscope;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.quavitix.app.snagscope.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import testing.AppTesting;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /** Launches LaunchActivity with the intent and returns what it started once routing ran. */
    private static Intent route(Intent intent) throws Exception {
        // Routing may wait on a background lookup, so the helper polls for up to 10 seconds for a
        // started service or activity, checking services first, and returns whichever appears.
        ShadowApplication app = shadowOf(AppTesting.app());
        Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        Intent[] started = new Intent[1];
        // The assignment inside the condition stores the found intent in a one-element array,
        // because a lambda can only capture effectively final locals.
        AppTesting.waitFor(() -> (started[0] = app.peekNextStartedService() != null ? app.getNextStartedService()
                : app.getNextStartedActivity()) != null, 10000);
        return started[0];
    }

    @Test
    public void routesLaunchShareTwitterAndView() throws Exception {
        AppTesting.server();
        String watch = AppTesting.watchUrl(AppTesting.REPLAY);
        assertEquals(MainActivity.class.getName(), route(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());

        Intent share = route(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, watch));
        assertEquals(DownloadService.class.getName(), share.getComponent().getClassName());
        assertEquals(watch, share.getStringExtra(Intent.EXTRA_TEXT));

        Intent twitter = route(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://twitter.com/harbor_cam/status/1860000000000003793"));
        assertEquals(watch, twitter.getStringExtra(Intent.EXTRA_TEXT));

        Intent view = route(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pscp.tv/w/" + AppTesting.ENCRYPTED)));
        assertEquals(AppTesting.watchUrl(AppTesting.ENCRYPTED), view.getStringExtra(Intent.EXTRA_TEXT));
    }
}
