/*
 * Drives the Trending tab under Robolectric. With trending enabled in the general prefs,
 * MainActivity loads broadcasts from the AppTesting server, and the sort menu reorders them and
 * stores the choice in the app prefs. A long press queues a snag on the running DownloadService,
 * and a tap opens the watch URL. A second test covers ImageRounder and EmptyRecyclerView on their
 * own. setUp clears the database and notification singletons before each test, so instances from
 * an earlier test are not reused.
 */
package app.trending;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.quavitix.androidx.EmptyRecyclerView;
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
import app.util.ImageRounder;
import testing.AppTesting;

/** The Trending tab: the replacement's broadcasts, the sort menu, long press and tap. */
@RunWith(RobolectricTestRunner.class)
public class TrendingFragmentTest {
    /**
     * Kept so the test can inspect the snag queue that the long press fills.
     */
    private DownloadService service;

    @Before
    public void setUp() {
        // Nulling these singletons forces fresh instances for this test.
        DownloadsDatabase.instance = null;
        NotificationHelper.instance = null;
        AppTesting.server();
        service = AppTesting.startService(new Intent(AppTesting.app(), DownloadService.class));
    }

    private static String order(TrendingAdapter adapter) {
        // Joins the broadcast ids in adapter order with single spaces and trims the result, so a
        // whole order compares as one string.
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
        // This is the adapter of the Trending fragment, which is shown once tab 3 is selected.
        TrendingAdapter adapter = main.trendingFragment.getAdapter();
        // Polls until the adapter has three rows and is no longer loading, with 20000 as the
        // limit.
        AppTesting.waitFor(() -> adapter.getItemCount() == 3 && !adapter.loading, 20000);
        assertEquals("1CryptReplay2 1LiveStream03 1PlainReplay1", order(adapter));

        // The replacement's start times follow the id order: the oldest is made the newest here.
        adapter.getBroadcastAt(2).getBroadcast().getStart().setTime(System.currentTimeMillis());
        // One expected order for each menu item below; NONE gives back the initial order.
        String[] expected = {
                "1CryptReplay2 1LiveStream03 1PlainReplay1", // user names alpine_view, city_live, harbor_cam
                "1PlainReplay1 1CryptReplay2 1LiveStream03", // newest first
                "1LiveStream03 1CryptReplay2 1PlainReplay1", // most watching first
                "1CryptReplay2 1LiveStream03 1PlainReplay1"};
        // Menu items, stored sort names and expected orders pair up by index.
        int[] items = {R.id.trending_sort_by_name, R.id.trending_sort_by_time, R.id.trending_sort_by_views, R.id.trending_no_sort};
        String[] names = {"NAME", "TIME", "VIEWS", "NONE"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(names[i], AppSettings.getAppPrefs(main).getString(main.getString(R.string.pref_app_sort_trending_by), null));
            // Each menu click both stores the sort name and reorders the list before the next line
            // runs.
            assertEquals(expected[i], order(main.trendingFragment.getAdapter()));
        }

        // Lets pending work run so that row views exist for the touches below.
        AppTesting.idle(100);
        // After the NONE sort, row 0 is the encrypted replay, and a long press on it queues a
        // snag.
        AppTesting.touchRow(main.trendingFragment.recyclerView, 0, true);
        assertEquals("Snag started.", ShadowToast.getTextOfLatestToast());
        assertEquals(AppTesting.watchUrl(AppTesting.ENCRYPTED), service.snagQueue.tasks.get(0).broadcastUrl);

        // A plain tap on row 1, the live stream, opens its watch URL in an ACTION_VIEW intent.
        AppTesting.touchRow(main.trendingFragment.recyclerView, 1, false);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppTesting.watchUrl(AppTesting.LIVE), view.getDataString());

        // A long press on a row whose broadcast has just left the list does nothing.
        View row = main.trendingFragment.recyclerView.getLayoutManager().findViewByPosition(0);
        // The row view was taken before the list was emptied, so it now stands for a position with
        // no broadcast.
        main.trendingFragment.getAdapter().broadcasts.clear();
        AppTesting.touch(main.trendingFragment.recyclerView, row, true);
        // Still one task, the snag queued earlier.
        assertEquals(1, service.snagQueue.tasks.size());
    }

    @Test
    public void listHelpersFitAnyViewAndShowTheEmptyView() {
        // Rounded row images for a view sized by its parent or content (negative layout sizes).
        ImageView image = new ImageView(AppTesting.app());
        // Neither layout size is a pixel count, yet the rounded result keeps the source width of
        // 40 with a corner radius of 8.
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        assertEquals(40, ImageRounder.roundCorners(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), image, 8).getBitmap().getWidth());

        // The empty view follows each adapter that is set, with items or none.
        EmptyRecyclerView list = new EmptyRecyclerView(AppTesting.app(), null);
        // The adapter set next has one item, so the empty view must be hidden.
        TextView empty = new TextView(AppTesting.app());
        list.setEmptyView(empty);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 1;
            }
        });
        assertEquals(View.GONE, empty.getVisibility());
        // A null adapter counts as empty and shows the view.
        list.setAdapter(null);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
