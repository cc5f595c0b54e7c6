package app.trending;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.capture.download.NotificationHelper;
import app.database.DownloadsDatabase;
import app.util.AppSettings;
import testing.AppTesting;

/** The Trending tab: the replacement's broadcasts, the sort menu, long press and tap. */
@RunWith(RobolectricTestRunner.class)
public class TrendingFragmentTest {
    private DownloadService service;

    @Before
    public void setUp() {
        DownloadsDatabase.instance = null;
        NotificationHelper.instance = null;
        AppTesting.server();
        service = AppTesting.startService(new Intent(AppTesting.app(), DownloadService.class));
    }

    private static String order(TrendingAdapter adapter) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.append(adapter.getBroadcastAt(i).getBroadcast().getId()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void listsSortsAndOpensBroadcasts() throws Exception {
        AppSettings.getGeneralPrefs(AppTesting.app()).edit()
                .putBoolean(AppTesting.app().getString(R.string.pref_general_enable_trending), true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        TrendingAdapter adapter = main.trendingFragment.getAdapter();
        AppTesting.waitFor(() -> adapter.getItemCount() == 3 && !adapter.loading, 20000);
        assertEquals("1CryptReplay2 1LiveStream03 1PlainReplay1", order(adapter));

        // The replacement's start times follow the id order: the oldest is made the newest here.
        adapter.getBroadcastAt(2).getBroadcast().getStart().setTime(System.currentTimeMillis());
        String[] expected = {
                "1CryptReplay2 1LiveStream03 1PlainReplay1", // user names alpine_view, city_live, harbor_cam
                "1PlainReplay1 1CryptReplay2 1LiveStream03", // newest first
                "1LiveStream03 1CryptReplay2 1PlainReplay1", // most watching first
                "1CryptReplay2 1LiveStream03 1PlainReplay1"};
        int[] items = {R.id.trending_sort_by_name, R.id.trending_sort_by_time, R.id.trending_sort_by_views, R.id.trending_no_sort};
        String[] names = {"NAME", "TIME", "VIEWS", "NONE"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(names[i], AppSettings.getAppPrefs(main).getString(main.getString(R.string.pref_app_sort_trending_by), null));
            assertEquals(expected[i], order(main.trendingFragment.getAdapter()));
        }

        AppTesting.idle(100);
        AppTesting.touchRow(main.trendingFragment.recyclerView, 0, true);
        assertEquals("Snag started.", ShadowToast.getTextOfLatestToast());
        assertEquals(AppTesting.watchUrl(AppTesting.ENCRYPTED), service.snagQueue.tasks.get(0).broadcastUrl);

        AppTesting.touchRow(main.trendingFragment.recyclerView, 1, false);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppTesting.watchUrl(AppTesting.LIVE), view.getDataString());
    }
}
