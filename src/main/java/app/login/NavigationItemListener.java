/*
 * Routes drawer menu selections in MainActivity. The settings, help and legal items each start
 * their own activity, and the exit item opens the exit dialog. Unknown ids do nothing beyond
 * closing the drawer.
 */
package app.login;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import android.content.Intent;
import android.view.MenuItem;

import com.quavitix.app.snagscope.HelpActivity;
import com.quavitix.app.snagscope.LegalActivity;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.ui.settings.SettingsActivity;

public class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {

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

  /**
   * Opens the screen the drawer item names, or the exit prompt, then closes the drawer.
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.nav_settings) {
      activity.startActivity(new Intent(activity, SettingsActivity.class));
    } else if (id == R.id.nav_help) {
      activity.startActivity(new Intent(activity, HelpActivity.class));
    } else if (id == R.id.nav_legal) {
      activity.startActivity(new Intent(activity, LegalActivity.class));
    } else if (id == R.id.nav_exit) {
      activity.showExitDialog();
    }
    // Runs for every item, recognized or not, after any activity start or dialog request has been
    // issued.
    drawer.closeDrawers();
    // Returning true tells NavigationView to show the item as selected, including for unmatched
    // ids.
    return true;
  }
}
