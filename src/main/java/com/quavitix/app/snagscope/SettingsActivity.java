/*
 * Hosts the settings fragment in a themed screen with a toolbar whose up button closes it.
 */
package com.quavitix.app.snagscope;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppSettings;
import app.util.AppUtils;

/**
 * Activity to show application preferences.
 * The layout for the preferences is defined by {@link SettingsFragment}.
 */
public class SettingsActivity extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// The theme is applied before setContentView so the layout inflates with it.
		setTheme(AppSettings.getThemeIndex(getApplicationContext()));
		int logLevel = AppUtils.DEBUG;
		setContentView(R.layout.activity_settings);
		getSupportFragmentManager().beginTransaction().add(R.id.pref_content, new app.settings.prefs.SettingsFragment()).commit();
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// By onPostCreate the content view exists, so the toolbar can be found; the bar then shows
		// only an up arrow, with no title or home icon.
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// The up arrow finishes this activity rather than navigating to a parent screen.
				finish(); return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
