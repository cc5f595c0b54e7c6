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
    @Test
    public void listsFollowedBroadcastsOnceLinked() throws Exception {
        AppTesting.server();
        AppTesting.startService(new Intent(AppTesting.app(), DownloadService.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        AppTesting.idle(100);
        FollowingFragment following = main.followingFragment;
        assertEquals(main.getString(R.string.not_linked), following.emptyView.getText().toString());

        LoginTwitter login = new LoginTwitter();
        login.setUserName("snag_user");
        login.setSessionKey("key");
        login.setSessionSecret("secret");
        new AppSettings(main).setPeriscopeCookie(Periscope.api.loginTwitter(login).blockingGet().getCookie());
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        AppTesting.waitFor(() -> following.adapter.getItemCount() == 3, 10000);
        assertEquals("1CryptReplay2", following.adapter.getBroadcastAt(0).getBroadcast().getId());
    }
}
