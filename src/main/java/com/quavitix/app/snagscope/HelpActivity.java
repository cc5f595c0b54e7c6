/*
 * Shows the bundled help page in a WebView under a toolbar that has an up arrow but no title or
 * icon.
 */
package com.quavitix.app.snagscope;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import app.util.AppSettings;
import ui.BaseActivity;

public class HelpActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(AppSettings.getThemeIndex(getApplicationContext()));
        setContentView(R.layout.activity_help);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        if (getAppBar() != null) {
            getAppBar().setHomeAsUpEnabled(true);
            getAppBar().setShowHomeEnabled(false);
            getAppBar().setShowTitleEnabled(false);
        }

        WebView webView = findViewById(R.id.help_text);
        // Pinch zoom is turned on while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl("file:///android_asset/html/help.html");
    }
}
