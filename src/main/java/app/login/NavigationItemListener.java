package app.login;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.quavitix.app.snagscope.MainActivity;

/**
 * Keeps the activity and drawer for as long as the listener lives.
 */
public class NavigationItemListener implements NavigationView.a_2 {

  public final DrawerLayout drawer;

  public final MainActivity activity;

  /**
   * Convenience constructor.
   * @param activity MainActivity.
   * @param drawer Drawer.
   */
  public NavigationItemListener(MainActivity activity, DrawerLayout drawer) {
    this.activity = activity;
    this.drawer = drawer;
  }
}
