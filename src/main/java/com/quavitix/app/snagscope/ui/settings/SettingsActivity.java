package com.quavitix.app.snagscope.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.u_2;

import app.settings.prefs.SettingsFragment;
import app.util.AppSettings;
import app.util.AppUtils;

import c.i_2;

import com.quavitix.app.snagscope.R;

/**
 * Entry point for the settings screen.
 */

public class SettingsActivity extends i_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate but before setContentView, so the layout
        // inflates with the chosen theme.
        setTheme(AppSettings.getThemeIndex(getApplicationContext()));
        int logLevel = AppUtils.logLevel;

        // setNavigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(y.a_2.b(this, R.color.black));
        }

        setContentView(R.layout.activity_settings);
        u_2 manager = n();

        androidx.fragment.app.c_2 trans = new androidx.fragment.app.c_2(manager);

        Fragment fragment = new SettingsFragment();
        Bundle b = new Bundle();
        // The fragment receives tabId 2 in its arguments bundle.
        b.putInt("tabId", 2);
        fragment.i0(b);

        trans.e(R.id.pref_content, fragment);
        trans.h();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home button finishes the activity. Every other item goes to the superclass.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is looked up here, after setContentView has inflated it.
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        t(bar);
        if (r() != null) {
            r().m(true);
            r().n(false);
            r().o(false);
        }
    }
}
