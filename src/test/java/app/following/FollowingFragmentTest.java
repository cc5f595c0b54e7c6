/*
 * Robolectric tests of the Following tab, both built on listedOnceLinked. That helper checks the
 * not-linked text, links the account by storing a cookie from the test server's loginTwitter,
 * reopens the tab and reads the broadcast ids the adapter lists. The second test runs the same
 * path after the trending sort preference is set to NAME, and expects the same feed.
 */
package app.following;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.api.Periscope;
import com.quavitix.app.snagscope.api.data.LoginTwitter;
import com.quavitix.app.snagscope.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppSettings;
import testing.AppTesting;

/** The Following tab: the link-account text without a session, the followed broadcasts with one. */
@RunWith(RobolectricTestRunner.class)
public class FollowingFragmentTest {
    /** Opens Following unlinked, links the account, opens it again; returns the listed ids once the feed is in. */
    private static String listedOnceLinked() throws Exception {
        AppTesting.server();
        AppTesting.startService(new Intent(AppTesting.app(), DownloadService.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab index 2 is the Following tab.
        tabs.getTabAt(2).select();
        AppTesting.idle(100);
        FollowingFragment following = main.followingFragment;
        assertEquals(main.getString(R.string.not_linked), following.emptyView.getText().toString());

        LoginTwitter login = new LoginTwitter();
        login.setUserName("snag_user");
        login.setSessionKey("key");
        login.setSessionSecret("secret");
        // blockingGet waits for the login call; the cookie it returns is stored as the Periscope
        // session that the tab reads when it is reopened.
        new AppSettings(main).setPeriscopeCookie(Periscope.api.loginTwitter(login).blockingGet().getCookie());
        // Switching to tab 0 and back to tab 2 makes the tab show again, now with a stored cookie.
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        // Waits up to 10000 ms for the empty view to change from the not-linked text to the
        // no-data text, which marks the feed as loaded.
        AppTesting.waitFor(() -> following.emptyView.getText().toString().equals(main.getString(R.string.no_data)), 10000);
        StringBuilder ids = new StringBuilder();
        // Ids are joined with single spaces and the result is trimmed, so two broadcasts give "idA
        // idB" with no trailing space.
        for (int i = 0; i < following.adapter.getItemCount(); i++) {
            ids.append(following.adapter.getBroadcastAt(i).getBroadcast().getId()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void listsFollowedBroadcastsOnceLinked() throws Exception {
        // The replacement's snag_user follows city_live and harbor_cam, not alpine_view.
        assertEquals(AppTesting.LIVE + " " + AppTesting.REPLAY, listedOnceLinked());
    }

    @Test
    public void listsTheFeedAfterTrendingWasSortedByName() throws Exception {
        // Set before listedOnceLinked builds the activity, so the sort preference is already
        // stored when the tabs first load.
        AppSettings.getAppPrefs(AppTesting.app()).edit()
                .putString(AppTesting.app().getString(R.string.pref_app_sort_trending_by), "NAME").commit();
        assertEquals(AppTesting.LIVE + " " + AppTesting.REPLAY, listedOnceLinked());
    }
}
