/*
 * Drives DownloadService as the app runs it against the replacement server: a shared link starts a
 * capture, and each test waits on the main looper until the task reaches a state, then checks the
 * stored segment files, the DOWNLOADS row, toasts, notifications and analytics events. Static
 * caches are cleared before each test, and every started service is shut down after it. The last
 * test follows one service from start to finish: duplicate links are refused, the clipboard
 * monitor starts a live capture, the concurrency limit refuses a third capture, the notification
 * action shuts the service down, and a fresh start restores the rows left behind.
 */
package com.quavitix.app.snagscope.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTesting.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.capture.download.NotificationHelper;
import app.capture.download.SnagDownloadTask;
import app.database.DownloadsDatabase;
import app.util.AppSettings;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavitix.app.snagscope.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Every service made through start() is kept here so that tearDown can stop any capture still
     * running.
     */
    private final List<DownloadService> services = new ArrayList<>();

    @Before
    public void setUp() {
        server();
        // Clears the static singletons so each test builds them against its own application
        // instead of reusing ones left by an earlier test.
        DownloadsDatabase.instance = null;
        NotificationHelper.instance = null;
        SnagDownloadTask.contextCache.storage = null;
    }

    @After
    public void tearDown() {
        // Only services still marked started are shut down; one that already stopped itself, as in
        // the shutdown test, is skipped.
        for (DownloadService s : services) if (s.started) s.shutdown(false);
    }

    private DownloadService start(Intent intent) {
        DownloadService service = startService(intent);
        services.add(service);
        return service;
    }

    private static SnagDownloadTask task(DownloadService service, String url) {
        // Linear search of the queue by the link it was given; returns null when no task has that
        // exact URL.
        for (SnagDownloadTask t : service.snagQueue.tasks) if (t.broadcastUrl.equals(url)) return t;
        return null;
    }

    /**
     * Integer values go to the download preferences and everything else is cast to Boolean for the
     * general ones, so any other type throws. commit() writes at once, so the service sees the
     * value on its next read.
     */
    private static void setPref(String key, Object value) {
        if (value instanceof Integer) AppSettings.getDownloadPrefs(app()).edit().putInt(key, (Integer) value).commit();
        else AppSettings.getGeneralPrefs(app()).edit().putBoolean(key, (Boolean) value).commit();
    }

    private static String row(String broadcastId) {
        // Returns "user state url" from the broadcast's DOWNLOADS row, or null when no row exists.
        Cursor c = DownloadsDatabase.getInstance(app()).getReadableDatabase().rawQuery(
                "SELECT USER_NAME, PROCESSING_STATE, BROADCAST_URL FROM DOWNLOADS WHERE BROADCAST_ID = ?", new String[]{broadcastId});
        try {
            return c.moveToFirst() ? c.getString(0) + " " + c.getString(1) + " " + c.getString(2) : null;
        } finally {
            c.close();
        }
    }

    private static List<String> files(String broadcastId) {
        return Arrays.asList(AppSettings.getStorageFile(app(), broadcastId).list());
    }

    @Test
    public void replayCapturedToDone() throws Exception {
        DownloadService service = start(shareIntent(watchUrl(REPLAY)));
        assertEquals("Snag started.", ShadowToast.getTextOfLatestToast());
        SnagDownloadTask task = task(service, watchUrl(REPLAY));
        waitFor(() -> "DONE".equals(task.state), 20000);
        // The replay sample has three segments, so chunk_0 to chunk_2 plus the duration list show
        // a complete capture.
        assertTrue(files(REPLAY).containsAll(Arrays.asList("chunk_0.ts", "chunk_1.ts", "chunk_2.ts", "duration.list")));
        // The widest variant of the master playlist is the one fetched.
        assertArrayEquals(Files.readAllBytes(new File(server().dataDir(), REPLAY + "/chunk_1.ts").toPath()),
                Files.readAllBytes(new File(AppSettings.getStorageFile(app(), REPLAY), "chunk_1.ts").toPath()));
        // The row must carry the uploader's name and the final state, not only the file contents.
        assertEquals("harbor_cam DONE " + watchUrl(REPLAY), row(REPLAY));
    }

    @Test
    public void liveCaptureEndsDoneWhenPlaylistStopsGrowing() throws Exception {
        // One segment a second, as a live stream grows; the shortest broadcast timeout.
        server().resetLive();
        setPref(app().getString(R.string.pref_download_broadcast_timeout), 5);
        DownloadService service = start(shareIntent(watchUrl(LIVE)));
        SnagDownloadTask task = task(service, watchUrl(LIVE));
        waitFor(() -> "DONE".equals(task.state), 40000);
        // The live sample is made with four segments; chunk_3 is present only if the capture kept
        // polling until the stream stopped growing.
        assertTrue(files(LIVE).containsAll(Arrays.asList("chunk_0.ts", "chunk_1.ts", "chunk_2.ts", "chunk_3.ts")));
        assertEquals("city_live DONE " + watchUrl(LIVE), row(LIVE));
    }

    @Test
    public void trackbackCapturesTheLiveBroadcastsEarlierPart() throws Exception {
        // Started late: the live playlist's window no longer lists chunk_0.
        server().resetLive();
        // The live playlist is requested and then 3.5 s pass before the service starts, so by then
        // the playlist no longer lists the earliest segments.
        new URL(server().url() + "/hls/" + LIVE + "/live/playlist.m3u8").openStream().close();
        Thread.sleep(3500);
        setPref(app().getString(R.string.pref_download_broadcast_timeout), 5);
        setPref(app().getString(R.string.pref_general_enable_trackback), true);
        DownloadService service = start(shareIntent(watchUrl(LIVE)));
        SnagDownloadTask task = task(service, watchUrl(LIVE));
        // Waits for the capture task itself to stop as well as for DONE, because the trackback
        // work may still be writing after the state changes.
        waitFor(() -> task.captureTask != null && !task.captureTask.capturing && "DONE".equals(task.state), 40000);
        boolean logged = false;
        // Each recorded analytics event is {name, params}, so event[0] is the event name.
        for (Object[] event : FirebaseAnalytics.getInstance(app()).events) logged |= "download_trackback".equals(event[0]);
        assertTrue(logged);
        // chunk_0 can only come from trackback, since the window had moved past it; chunk_3 is the
        // last live segment.
        assertTrue(files(LIVE).containsAll(Arrays.asList("chunk_0.ts", "chunk_3.ts")));
    }

    @Test
    public void unknownBroadcastFails() throws Exception {
        // The first start carries no text, so the only task queued afterwards is the one for the
        // unknown link delivered as start id 2.
        DownloadService service = start(new Intent(app(), DownloadService.class));
        service.onStartCommand(shareIntent(watchUrl("1NoSuchCast9")), 0, 2);
        SnagDownloadTask task = service.snagQueue.tasks.get(0);
        waitFor(() -> ShadowToast.showedToast("Broadcast not found."), 10000);
        assertEquals("FAILED", task.state);
        // A failed task must leave the queue as well as be marked FAILED.
        assertFalse(service.snagQueue.tasks.contains(task));
    }

    @Test
    public void bookkeepingRefusesNotifiesShutsDownAndRestores() throws Exception {
        DownloadService service = start(shareIntent(watchUrl(REPLAY)));
        SnagDownloadTask replay = task(service, watchUrl(REPLAY));
        waitFor(() -> "DONE".equals(replay.state), 20000);
        // The same URL again is refused at once, with no lookup, because a task for that exact
        // link is still queued.
        service.onStartCommand(shareIntent(watchUrl(REPLAY)), 0, 2);
        assertEquals("Broadcast already added.", ShadowToast.getTextOfLatestToast());
        // Another link to a broadcast already in DOWNLOADS is refused once its id is known.
        service.onStartCommand(shareIntent("https://www.pscp.tv/harbor_cam/" + REPLAY), 0, 3);
        // This refusal comes only after the id behind the profile-style link has been looked up,
        // so the test polls instead of asserting straight away; the queue stays at the single
        // replay task.
        waitFor(() -> ShadowToast.showedToast("Broadcast already present.") && service.snagQueue.tasks.size() == 1, 10000);

        // The clipboard monitor starts a live capture that runs on (a long broadcast timeout).
        setPref(app().getString(R.string.pref_download_broadcast_timeout), 1000000);
        setPref(app().getString(R.string.pref_general_enable_clipboard_monitor), true);
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", watchUrl(LIVE)));
        // Setting the clip starts the capture at once, so the toast can be checked without
        // waiting.
        assertEquals("Snag started.", ShadowToast.getTextOfLatestToast());
        SnagDownloadTask live = task(service, watchUrl(LIVE));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> "1 capture running, 2 unsaved".equals(String.valueOf(
                shadowOf(manager).getNotification(11).extras.getCharSequence(Notification.EXTRA_TEXT))), 10000);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("snagscope_download_service").getImportance());
        // With the limit at 1 and the live capture running, the encrypted broadcast is refused,
        // and the queue keeps only the replay and the live task.
        setPref(app().getString(R.string.pref_download_max_concurrent), 1);
        service.onStartCommand(shareIntent(watchUrl(ENCRYPTED)), 0, 4);
        assertEquals("Too many snags running.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, service.snagQueue.tasks.size());

        // The notification's action shuts the service down and tells the screens.
        boolean[] told = new boolean[1];
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = true;
            }
        }, new IntentFilter("shutdown-event"));
        // Delivers the Intent saved in the notification action's PendingIntent, as a tap on that
        // action would.
        service.onStartCommand(shadowOf(shadowOf(manager).getNotification(11).actions[0].actionIntent).getSavedIntent(), 0, 5);
        waitFor(() -> told[0], 5000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(service.snagQueue.tasks.isEmpty());
        // Shutdown clears the queue at once, but the live capture thread ends afterwards, so the
        // test waits for it.
        waitFor(() -> !live.isCapturing(), 10000);

        // A new start restores the kept rows; the finished replay is listed as DONE.
        setPref(app().getString(R.string.pref_download_broadcast_timeout), 2);
        // A start with no text makes the service load the rows kept in DOWNLOADS; the database
        // instance is not cleared between these two starts.
        DownloadService restored = start(new Intent(app(), DownloadService.class));
        assertEquals("Restoring captures.", ShadowToast.getTextOfLatestToast());
        assertEquals("DONE", task(restored, watchUrl(REPLAY)).state);
        assertTrue(task(restored, watchUrl(LIVE)) != null);
    }
}
