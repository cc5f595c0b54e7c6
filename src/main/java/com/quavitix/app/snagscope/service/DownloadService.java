/*
 * Runs broadcast captures as a foreground service. Links come from three places: the clipboard
 * listener, a text extra given to onStartCommand, and saved DOWNLOADS rows that are restored on
 * first start. Each link goes through startTask, which checks the concurrency limit from the
 * download preferences before adding the task to snagQueue and running it on downloadExecutor.
 * Other background jobs go through runTask on taskExecutor. The started flag guards the one-time
 * setup in onStartCommand, and shutdown undoes it: it stops and clears tasks and listeners, can
 * wipe saved data, and stops the executors and the service.
 */
package com.quavitix.app.snagscope.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.capture.download.DownloadTaskManager;
import app.capture.download.NotificationHelper;
import app.capture.download.SnagDownloadTask;
import app.capture.download.TaskListener;
import app.capture.download.CallbackAdapter;
import app.database.BroadcastRecord;
import app.database.DownloadsDatabase;
import app.login.AsyncBooleanTask;
import app.util.AppSettings;
import app.util.FileUtils;
import app.util.TwitterUrlUtils;
import ui.ToastHelper;

import com.quavitix.app.snagscope.CaptureStatus;
import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class DownloadService extends Service {

    /**
     * One action string serves two purposes: it is the notification's stop intent and the local
     * broadcast sent after shutdown.
     */
    private static final String ACTION_SHUTDOWN = "shutdown-event";

    /**
     * A fixed pool of 15 threads; how many captures run at once is capped separately by the
     * preference checked in startTask. After shutdown() new submissions are rejected, and
     * startTask reports that with a toast.
     */
    public final ExecutorService downloadExecutor = Executors.newFixedThreadPool(15);
    /**
     * Runs AsyncBooleanTask jobs from runTask, adding threads as needed.
     */
    public final ExecutorService taskExecutor = Executors.newCachedThreadPool();
    public final DownloadTaskManager snagQueue = new DownloadTaskManager(this);
    public final IBinder binder = new LocalBinder();

    /**
     * Set from a string resource in onCreate; startTask reads the concurrency limit under this
     * key.
     */
    public String maxConcurrentKey;
    public DownloadsDatabase database;
    /**
     * Set once onStartCommand has finished its setup and cleared by shutdown; onDestroy calls
     * shutdown(true) only while it is set.
     */
    public boolean started;

    public ClipboardManager clipboardManager;
    public PowerManager.WakeLock wakeLock;
    public PowerManager powerManager;
    /**
     * Time of the previous clipboard event, used to drop events that repeat within 500 ms.
     */
    public long lastClipTime;

    public final ClipboardListener clipListener = new ClipboardListener();

    /**
     * Starts a capture for a Periscope or Twitter link copied to the clipboard.
     */
    public final class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener
    {
        public final DownloadService service = DownloadService.this;

        /**
         * Does nothing unless the clipboard-monitor preference is on (default off), and reads only
         * the first clip item.
         */
        public void onPrimaryClipChanged()
        {
            if (clipboardManager != null)
            {
                Context context = getApplicationContext();
                SharedPreferences prefs = AppSettings.getGeneralPrefs(context);

                if (prefs.getBoolean(context.getString(R.string.pref_general_enable_clipboard_monitor), false))
                {
                    ClipData data = clipboardManager.getPrimaryClip();

                    if (data != null)
                    {
                        ClipData.Item item = data.getItemAt(0);

                        if (item != null && item.getText() != null)
                        {
                            String url = item.getText().toString();
                            long now = System.currentTimeMillis();
                            long delta = now - lastClipTime;

                            // Updated on every event, including ignored ones. With events at 0,
                            // 300 and 900 ms, the first is handled, the second is dropped (300 ≤
                            // 500) and the third is handled (600 > 500).
                            lastClipTime = System.currentTimeMillis();

                            // Ignore change events fired within 500 ms of the previous one
                            if (delta > 500)
                            {
                                // A Periscope link starts a capture directly, and the toast
                                // appears only when startTask returns a task.
                                if (TwitterUrlUtils.isPeriscopeUrl(url) && startDownloadFor(url) != null)
                                {
                                    ToastHelper.makeText(DownloadService.this, "Snag started.", Toast.LENGTH_SHORT).toast.show();
                                }
                                else if (TwitterUrlUtils.isTwitterUrl(url))
                                {
                                    // A Twitter link is resolved asynchronously, and the result is
                                    // handed to CallbackAdapter.
                                    TwitterUrlUtils.resolveTwitterUrl(url, new CallbackAdapter(this));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the service to whoever binds to it.
     */
    public final class LocalBinder extends Binder
    {
        public DownloadService getService()
        {
            return DownloadService.this;
        }
    }

    /**
     * Called both from shutdown and from onDestroy, so one teardown can reach it twice.
     */
    public void unregisterClipListener()
    {
        if (clipboardManager != null)
        {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
    }

    /**
     * With cleanup true, this also deletes every DOWNLOADS row and the capture directory. With
     * false, the rows stay so the next onStartCommand can restore them.
     */
    public void shutdown(boolean cleanup)
    {
        started = false;
        stopForeground(true);
        DownloadTaskManager cq = snagQueue;
        cq.quiet = true;

        cq.restartAll();

        // Every task is moved to EXITING first, then each listener gets a single onAllChanged, and
        // only then are both lists cleared.
        for (SnagDownloadTask task : cq.tasks)
        {
            task.setState(CaptureStatus.EXITING, null);
        }

        for (TaskListener l : cq.listeners)
        {
            l.onAllChanged();
        }

        cq.tasks.clear();
        cq.listeners.clear();
        unregisterClipListener();

        if (cleanup)
        {
            SQLiteOpenHelper db = DownloadsDatabase.getInstance(this);
            SQLiteDatabase writableDatabase = db.getWritableDatabase();

            if (writableDatabase != null)
            {
                writableDatabase.beginTransaction();

                try
                {
                    // Removes all rows. If this throws, the exception is swallowed and the
                    // transaction ends without being marked successful, so the rows remain.
                    writableDatabase.delete("DOWNLOADS", null, null);
                    writableDatabase.setTransactionSuccessful();
                }
                catch (Exception ex)
                {
                }
                finally
                {
                    writableDatabase.endTransaction();
                }
            }

            db.close();

            Context ctx = getApplicationContext();
            // The capture directory is removed only while external storage is mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                File capturesDir = AppSettings.getStorageFile(ctx, ".");

                if (capturesDir.exists())
                {
                    FileUtils.deleteRecursively(capturesDir);
                }
            }
        }

        // After this, later startTask or runTask submissions are rejected and shown as toasts.
        downloadExecutor.shutdown();
        taskExecutor.shutdown();
        stopSelf();
    }

    /**
     * Returns the task once snagQueue accepts it. Returns null when the active count has reached
     * the limit or the queue refuses the task as already added. Example: with the default limit of
     * 4 and 4 active tasks, 4 < 4 fails, so the "Too many snags running." toast shows and the
     * result is null.
     */
    public SnagDownloadTask startTask(SnagDownloadTask task)
    {
        int count = snagQueue.countActive();
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = AppSettings.getDownloadPrefs(context);
        int maxAllowed = sharedPreferences.getInt(maxConcurrentKey, 4);

        if (count < maxAllowed)
        {
            boolean added = snagQueue.addTask(task);

            if (added)
            {
                try
                {
                    task.executeOnExecutor(downloadExecutor);
                }
                catch (RejectedExecutionException ex)
                {
                    ToastHelper.makeText(this, "Download queue exhausted.", Toast.LENGTH_SHORT).toast.show();
                }

                return task;
            }
            else
            {
                ToastHelper.makeText(this, "Broadcast already added.", Toast.LENGTH_SHORT).toast.show();
            }
        }
        else
        {
            ToastHelper.makeText(this, "Too many snags running.", Toast.LENGTH_SHORT).toast.show();
        }

        return null;
    }

    public SnagDownloadTask startDownloadFor(String url)
    {
        return startTask(new SnagDownloadTask(this, url));
    }

    /**
     * Returns the same task whether or not the executor accepted it.
     */
    public AsyncBooleanTask runTask(AsyncBooleanTask task)
    {
        try
        {
            task.executeOnExecutor(taskExecutor);
        }
        catch (RejectedExecutionException ex)
        {
            ToastHelper.makeText(this, "Task queue exhausted.", Toast.LENGTH_SHORT).toast.show();
        }

        return task;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The listener is removed before it is added, so a repeated onCreate never registers it
        // twice.
        maxConcurrentKey = getString(R.string.pref_download_max_concurrent);
        database = DownloadsDatabase.getInstance(this);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (clipboardManager != null)
        {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterClipListener();

        if (started)
        {
            shutdown(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        boolean create = true;

        if (intent != null)
        {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            String type = intent.getType();

            StringBuilder b = new StringBuilder();
            b.append("[");
            Object o = null;

            if (extras != null)
            {
                for (String key : extras.keySet())
                {
                    if (o != null)
                    {
                        b.append(", ");
                    }

                    o = extras.get(key);
                    b.append(String.format("%s %s (%s)", key, String.valueOf(o), o == null ? "null" : o.getClass().getName()));
                }
            }

            b.append("]");

            // A shutdown request keeps the saved rows (false), notifies local receivers, and
            // clears create so the setup block below is skipped.
            if (intent.getAction() != null)
            {
                if (intent.getAction().equals(ACTION_SHUTDOWN))
                {
                    shutdown(false);
                    Context context = getApplicationContext();
                    Intent i = new Intent(context, MainActivity.class);
                    i.setAction(ACTION_SHUTDOWN);

                    // Local broadcast of the shutdown event to registered receivers
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    create = false;
                }
            }
            else if (extras != null)
            {
                // Only intents without an action reach this branch; their EXTRA_TEXT is treated as
                // a link to capture.
                String url = extras.getString(Intent.EXTRA_TEXT);

                if (url != null)
                {
                    SnagDownloadTask task = startDownloadFor(url);

                    if (task != null)
                    {
                        ToastHelper.makeText(this, "Snag started.", Toast.LENGTH_SHORT).toast.show();
                    }
                }
            }
        }

        // Runs once per started period: first start, or a start after shutdown.
        if (create && !started)
        {
            if (NotificationHelper.instance == null)
            {
                NotificationHelper.instance = new NotificationHelper(getApplicationContext());
            }

            NotificationHelper helper = NotificationHelper.instance;
            // The request code comes from the clock, and the stop intent uses requestCode + 1, so
            // the two PendingIntents never collide.
            int requestCode = (int) System.currentTimeMillis();
            Intent openIntent = new Intent(helper.context, MainActivity.class);
            openIntent.putExtra("fromNotification", true);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent that uses the same request
            // code.
            helper.contentIntent = PendingIntent.getActivity(helper.context, requestCode, openIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Intent stopIntent = new Intent(helper.context, DownloadService.class);
            stopIntent.setAction(ACTION_SHUTDOWN);
            helper.actionIntent = PendingIntent.getService(helper.context, requestCode + 1, stopIntent, 0);
            // A share handled above may have built the notification already, without these intents.
            helper.builder = null;
            Notification running = helper.updateRunningNotification(0, 0);
            startForeground(11, running);

            DownloadsDatabase db = DownloadsDatabase.getInstance(this);
            ArrayList<BroadcastRecord> records = new ArrayList<>();
            SQLiteDatabase readableDatabase = db.getReadableDatabase();

            if (readableDatabase != null)
            {
                // Reads every saved row. If reading throws, the records collected so far are kept
                // and the cursor is still closed.
                Cursor cursor = readableDatabase.query("DOWNLOADS", null, null, null, null, null, null);

                try
                {
                    if (cursor.moveToFirst())
                    {
                        do
                        {
                            records.add(db.readBroadcast(cursor));
                        }
                        while (cursor.moveToNext());
                    }
                }
                catch (Exception ex)
                {
                }
                finally
                {
                    db.closeCursor(cursor);
                }
            }

            if (records.size() > 0)
            {
                ToastHelper.makeText(this, "Restoring captures.", Toast.LENGTH_SHORT).toast.show();
                SnagDownloadTask task;

                // Finished records (DONE, SAVED, STOPPED) are only put back into the queue for
                // display. Every other record restarts through startTask and so obeys the
                // concurrency limit: if 4 tasks are already active under the default limit, later
                // unfinished records get the "Too many snags running." toast and are not queued.
                for (BroadcastRecord record : records)
                {
                    CaptureStatus state = record.state;
                    task = new SnagDownloadTask(this, record.url);
                    task.record = record;
                    task.state = record.state.label;

                    if (state == CaptureStatus.DONE || state == CaptureStatus.SAVED || state == CaptureStatus.STOPPED)
                    {
                        task.setState(state, null);
                        snagQueue.addTask(task);
                    }
                    else
                    {
                        task.setState(CaptureStatus.PREPARING, null);
                        startTask(task);
                    }
                }
            }

            started = true;
        }

        // START_STICKY has the system recreate a killed service and call this method with a null
        // intent, which leads straight to setup and restore.
        return START_STICKY;
    }
}
