package app.login;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;

public class TabSelectionListener extends TabLayout.ViewPagerOnTabSelectedListener {

  public final MainActivity activity;

  /**
   * Convenience constructor.
   * @param activity Main Activity.
   * @param viewPager View pager.
   */
  public TabSelectionListener(MainActivity activity, ViewPager viewPager) {
    super(viewPager);
    this.activity = activity;
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    // Tabs are matched by comparing tab.getText().toString() with string resources, so a changed resource
    // string must still equal the tab's text exactly.
    if (null != tab && null != tab.getText()) {
      int tabText = R.string.tab_download_list;
      String string = activity.getResources().getString(tabText);

      if (string.equals(tab.getText().toString())) {
        activity.downloadListFragment.showDownloads();
      }

      else {
        tabText = R.string.tab_following;
        string = activity.getResources().getString(tabText);

        if (string.equals(tab.getText().toString())) {
          activity.followingFragment.showFollowing();
        }

        else {
          tabText = R.string.tab_trending;
          string = activity.getResources().getString(tabText);

          if (string.equals(tab.getText().toString())) {
            // Trending is shown with true. A tab matching no resource does nothing.
            activity.trendingFragment.loadBroadcasts(true);
          }
        }
      }
    }
  }
}
