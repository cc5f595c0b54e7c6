/*
 * Reacts to the ViewPager landing on a page by setting the shared AppConfig.selected flag from the
 * adapter's item id for that page; scroll callbacks are ignored.
 */
package app.login;

import androidx.viewpager.widget.ViewPager;

import app.download.DownloadListFragment;

import com.quavitix.app.snagscope.MainActivity;

import app.util.AppConfig;

public class TabPageChangeListener implements ViewPager.OnPageChangeListener {

  public final MainActivity activity;

  public final FragmentTabAdapter adapter;

  /**
   * Convenience constructor.
   * @param activity Main Activity.
   * @param adapter Tab adapter.
   */
  public TabPageChangeListener(MainActivity activity, FragmentTabAdapter adapter) {
    this.activity = activity;
    this.adapter = adapter;
  }

  @Override
  public void onPageScrolled(int i, float poffset, int poffsetPixels) { }

  @Override
  public void onPageScrollStateChanged(int i) { }

  @Override
  public void onPageSelected(int position) {
    long itemId = adapter.getItemId(position);
    // The getClass() calls throw NullPointerException if any of the four fragment fields is still
    // null.
    activity.captureFragment.getClass();
    DownloadListFragment fragment = activity.downloadListFragment;
    // The item id, not the position, decides the flag: id 1 gives true, and any other id gives
    // false.
    boolean selected = itemId == 1;

    fragment.getClass();
    AppConfig.selected = selected;

    activity.followingFragment.getClass();
    activity.trendingFragment.getClass();
  }
}
