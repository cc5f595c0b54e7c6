/*
 * onCreate applies the saved theme, puts four tab fragments into a FragmentTabAdapter on a
 * ViewPager, registers a local shutdown receiver, starts the ads, starts and binds
 * DownloadService, records whether ffmpeg runs, and asks for the storage permission below Android
 * 10. The service arrives later through the ServiceConnection; until then downloadService is null,
 * and the code that uses it checks for that. Fragments reach the service through the public
 * downloadService field. onDestroy unregisters the receiver and unbinds the service.
 */
package com.quavitix.app.snagscope;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;
import com.quavitix.app.snagscope.service.DownloadService;

import java.util.TreeSet;

import app.download.DownloadFragment;
import app.download.DownloadListFragment;
import app.following.FollowingFragment;
import app.login.AdClickTracker;
import app.login.AdsInitListener;
import app.login.AppConstants;
import app.login.AsyncBooleanTask;
import app.login.DialogActionListener;
import app.login.FragmentTabAdapter;
import app.login.NavigationItemListener;
import app.login.TabPageChangeListener;
import app.login.TabSelectionListener;
import app.trending.TrendingAdapter;
import app.trending.TrendingFragment;
import app.trending.TrendingSortOrder;
import app.util.AppSettings;
import ffmpeg.FFmpeg;
import ui.BaseActivity;

/**
 * The main screen: a toolbar, the drawer, and the tabs Capture, Downloads, Following and
 * Trending. It binds the download service and finishes when the service shuts down.
 */
public class MainActivity extends BaseActivity {
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every reader
     * has to check it.
     */
    public DownloadService downloadService;
    public ViewPager viewPager;
    public FragmentTabAdapter tabAdapter;
    public DownloadFragment captureFragment;
    public DownloadListFragment downloadListFragment;
    public FollowingFragment followingFragment;
    public TrendingFragment trendingFragment;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            downloadService = ((DownloadService.LocalBinder) binder).getService();
            // Connects the downloads list to the service's tasks; if its views are not built yet,
            // its onCreateView does this later.
            downloadListFragment.showDownloads();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process ends unexpectedly; the binding stays,
            // so onServiceConnected can run again.
            downloadService = null;
        }
    };

    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast matching AppConstants.shutdownFilter closes this screen.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the views are
        // inflated with it.
        setTheme(AppSettings.getThemeIndex(getApplicationContext()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setToolbar((Toolbar) findViewById(R.id.toolbar));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(new NavigationItemListener(this, drawer));

        captureFragment = new DownloadFragment();
        downloadListFragment = new DownloadListFragment();
        followingFragment = new FollowingFragment();
        trendingFragment = new TrendingFragment();
        // The order of the addFragment calls below sets the order of the tabs.
        tabAdapter = new FragmentTabAdapter(this, getSupportFragmentManager());
        tabAdapter.addFragment(captureFragment, getString(R.string.tab_download));
        tabAdapter.addFragment(downloadListFragment, getString(R.string.tab_download_list));
        tabAdapter.addFragment(followingFragment, getString(R.string.tab_following));
        tabAdapter.addFragment(trendingFragment, getString(R.string.tab_trending));
        viewPager = findViewById(R.id.view_pager);
        // With four tabs, a limit of three keeps every fragment alive, so their views and loaded
        // lists stay while switching tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(new TabPageChangeListener(this, tabAdapter));
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        tabs.addOnTabSelectedListener(new TabSelectionListener(this, viewPager));

        // Registered for the whole life of the activity; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(shutdownReceiver, AppConstants.shutdownFilter);

        MobileAds.initialize(this, new AdsInitListener(this));
        AdView adView = findViewById(R.id.ad_view);
        adView.setAdListener(new AdClickTracker(this));
        adView.loadAd(new AdRequest.Builder().build());

        bindDownloadService();

        // MP4 output needs ffmpeg, so whether it runs here is recorded at start.
        if (FFmpeg.run("-version") == 0) {
            // Stored as the string "true"; nothing is written when the check fails, so a value
            // saved earlier stays.
            AppSettings.getAppPrefs(this).edit().putString(getString(R.string.pref_app_supports_ffmpeg), "true").apply();
        }

        // Before Android 10 the shared Movies folder needs the storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.storage_permission_rationale)
                    .setPositiveButton(android.R.string.ok, new DialogActionListener(this, 2))
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shutdownReceiver);
        // Undoes the binding made in bindDownloadService; the service was also started, so it
        // keeps running after this.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The trending sort items store the chosen order and sort the trending list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item that matches no sort order falls through to super below.
        for (TrendingSortOrder order : TrendingSortOrder.values()) {
            if (order.menuId == item.getItemId()) {
                SharedPreferences.Editor editor = AppSettings.getAppPrefs(this).edit();
                // The chosen order is saved even when the trending list has no adapter yet.
                editor.putString(getString(R.string.pref_app_sort_trending_by), order.name());
                editor.apply();
                TrendingAdapter adapter = trendingFragment.getAdapter();
                if (adapter != null) {
                    // The rows are copied into a new TreeSet with the order's comparator, which
                    // then replaces the adapter's set.
                    TreeSet<BroadcastPublic> sorted = new TreeSet<>(order.comparator);
                    sorted.addAll(adapter.broadcasts);
                    adapter.broadcasts = sorted;
                    adapter.sortOrder = order;
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it always asks first.
        showExitDialog();
    }

    /** Asks whether to leave: keeping the captures for the next start, or stopping them. */
    public void showExitDialog() {
        // The two choices reach DialogActionListener as codes 1 (keep) and 0 (stop); cancel has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_yn)
                .setPositiveButton(R.string.exit_keep, new DialogActionListener(this, 1))
                .setNegativeButton(R.string.exit_stop, new DialogActionListener(this, 0))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /** Starts the download service and binds to it; downloadService is set once it is bound. */
    public void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        // Starting the service as well as binding it lets it keep running after the activity
        // unbinds.
        startService(intent);
        // BIND_AUTO_CREATE creates the service if needed; downloadService is set later in
        // onServiceConnected, not by the time this returns.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With nothing focused there is no keyboard to hide.
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Whether the shown tab is the one with this id (0 Capture, 1 Downloads, 2 Following, 3 Trending). */
    public boolean isTabSelected(long id) {
        // viewPager is null until onCreate has set it, and then no tab counts as selected.
        return viewPager != null && tabAdapter.getItemId(viewPager.getCurrentItem()) == id;
    }

    public void requestStoragePermission() {
        // Asks for the permission with request code 1.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /** Hands a link to the bound download service. */
    public void enqueueDownload(String url) {
        // A link given before the service is bound is dropped.
        if (downloadService != null) {
            downloadService.startDownloadFor(url);
        }
    }

    /** Runs a background task of the screens on the app's shared pool. */
    public void enqueueDownload(AsyncBooleanTask task) {
        // Runs on AppConstants.executor instead of AsyncTask's default executor.
        task.executeOnExecutor(AppConstants.executor);
    }
}
