package ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The app's activities: each can make a Toolbar its app bar.
 */
public class BaseActivity extends AppCompatActivity {

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** The app bar set through setToolbar, or null while there is none. */
    public AppBar getAppBar() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar == null ? null : new AppBar(actionBar);
    }

    /** What the activities change on their app bar. */
    public static final class AppBar {
        private final ActionBar actionBar;

        AppBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void setHomeAsUpEnabled(boolean enabled) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }

        public void setShowHomeEnabled(boolean enabled) {
            actionBar.setDisplayShowHomeEnabled(enabled);
        }

        public void setShowTitleEnabled(boolean enabled) {
            actionBar.setDisplayShowTitleEnabled(enabled);
        }
    }
}
