/*
 * Tests MainActivity against a DownloadService started in setUp. It covers the four tabs, the
 * drawer items that open the Settings, Help and Legal screens, and the analytics event logged for
 * the selected tab when the ad is opened. It also covers finishing on a shutdown action and both
 * ways out through the exit dialog. Finally, it checks that Help and Legal load their bundled HTML
 * pages and name MainActivity as their Up parent. setUp resets the database and notification
 * singletons before starting the service, so each test begins with fresh instances.
 */
package com.quavitix.app.snagscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavitix.app.snagscope.service.DownloadService;
import com.quavitix.app.snagscope.ui.settings.SettingsActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.capture.download.NotificationHelper;
import app.database.DownloadsDatabase;
import testing.AppTesting;

/** The main screen (tabs, drawer, shutdown, exit dialog, ads) and the Help and Legal screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DownloadService service;

    @Before
    public void setUp() {
        DownloadsDatabase.instance = null;
        NotificationHelper.instance = null;
        AppTesting.server();
        service = AppTesting.startService(new Intent(AppTesting.app(), DownloadService.class));
    }

    /**
     * Builds and fully sets up the activity, then idles 200 ms so that work posted during creation
     * has run before anything is checked.
     */
    private MainActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTesting.idle(200);
        return main;
    }

    @Test
    public void showsTabsDrawerAndAds() throws Exception {
        MainActivity main = open();
        assertTrue(main.getSupportActionBar() != null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        String[] titles = {"Capture", "Downloads", "Following", "Trending"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        // The activity must hold the very service instance setUp started, not another one.
        assertTrue(main.downloadService == service);

        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_settings, R.id.nav_help, R.id.nav_legal};
        Class<?>[] screens = {SettingsActivity.class, HelpActivity.class, LegalActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each drawer action must start exactly its matching screen, read as the next started
            // activity.
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // The ad stand-in's "opened" is logged for the selected tab.
        List<Object[]> events = FirebaseAnalytics.getInstance(main).events;
        // The last event's first element is its name, which carries the selected tab:
        // ad_click_capture on the first tab and ad_click_trending after tab 3 is selected.
        AdView ad = main.findViewById(R.id.ad_view);
        ad.getAdListener().onAdOpened();
        assertEquals("ad_click_capture", events.get(events.size() - 1)[0]);
        tabs.getTabAt(3).select();
        // Idling lets the tab change take effect before the next ad event reads which tab is
        // current.
        AppTesting.idle(100);
        ad.getAdListener().onAdOpened();
        assertEquals("ad_click_trending", events.get(events.size() - 1)[0]);
    }

    @Test
    public void finishesOnShutdownAndFromTheExitDialog() throws Exception {
        MainActivity main = open();
        // Delivering the "shutdown-event" action to the service must make the open activity
        // finish.
        service.onStartCommand(new Intent(main, DownloadService.class).setAction("shutdown-event"), 0, 2);
        AppTesting.idle(100);
        assertTrue(main.isFinishing());

        // Exit, stop captures (kind 0): the service is stopped.
        main = open();
        // The back press opens the exit dialog instead of finishing at once; the dialog's button
        // then decides what happens to the service.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTesting.idle(100);
        assertTrue(main.isFinishing());
        assertEquals(DownloadService.class.getName(), shadowOf(AppTesting.app()).getNextStoppedService().getComponent().getClassName());

        // Exit from the drawer, keep captures (kind 1): the service shuts down, keeping its rows.
        service = AppTesting.startService(new Intent(AppTesting.app(), DownloadService.class));
        // A new service is started because the previous step stopped the first one.
        main = open();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exit, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTesting.idle(100);
        // started turning false shows the service ran its own shutdown, rather than only being
        // stopped from outside as in the step above.
        assertFalse(service.started);
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpAndLegalLoadTheirPagesAndGoBackUp() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The WebView shadow records the last loaded URL, which shows which asset page each screen
        // loaded.
        assertEquals("file:///android_asset/html/help.html", shadowOf((WebView) help.findViewById(R.id.help_text)).getLastLoadedUrl());
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        assertEquals("file:///android_asset/html/legal.html", shadowOf((WebView) legal.findViewById(R.id.legal_text)).getLastLoadedUrl());
        // Their Up arrow leads to the main screen (Robolectric does not carry out navigateUpTo).
        String main = MainActivity.class.getName();
        assertEquals(main, help.getSupportParentActivityIntent().getComponent().getClassName());
        assertEquals(main, legal.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
