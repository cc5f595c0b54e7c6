/*
 * Shows the settings screen. It applies the saved theme, loads SettingsFragment into the
 * pref_content container, and installs the toolbar, whose up button closes the activity.
 */
package com.quavitix.app.snagscope.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings.prefs.SettingsFragment;
import app.util.AppSettings;
import app.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitix.app.snagscope.R;

/**
 * Entry point for the settings screen.
 */

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the layout inflates with it.
        setTheme(AppSettings.getThemeIndex(getApplicationContext()));
        int logLevel = AppUtils.DEBUG;

        // setNavigationBarColor exists only from Lollipop onward, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        setContentView(R.layout.activity_settings);
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction trans = manager.beginTransaction();

        Fragment fragment = new SettingsFragment();
        Bundle b = new Bundle();
        b.putInt("tabId", 2);
        // Arguments are attached before the commit, so the fragment already has them when it is
        // created.
        fragment.setArguments(b);

        // replace swaps out any fragment already in the container, including one restored after
        // the activity is recreated.
        trans.replace(R.id.pref_content, fragment);
        trans.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home (up) item is handled here; every other item goes to the default handling.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is installed after the content view from onCreate exists. It shows the up
        // arrow with no home icon and no title.
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(bar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
}
