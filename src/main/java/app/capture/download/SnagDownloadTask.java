/*
 * Runs one broadcast download as an AsyncTask. doInBackground first checks the DOWNLOADS table for
 * a row with the same URL, then resolves the broadcast through Periscope API calls whose results
 * go to a BroadcastPreparer. Progress values published along the way become toasts and queue
 * notifications on the UI thread. The string field state is the shared status: it holds either a
 * CaptureStatus label or free text such as a BACKTRACKING progress line, and setState copies
 * non-transitional statuses into the record's row. retry swaps in a fresh copy because an
 * AsyncTask instance can execute only once. DeleteTask removes rows and files, and CaptureTask
 * starts a ReplayCapture for the recording itself.
 */
package app.capture.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.widget.Toast;

import app.database.BroadcastRecord;
import app.database.DownloadsDatabase;
import app.login.AsyncBooleanTask;
import app.playlist.AccessVideoCallback;
import app.playlist.SlotTable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import ui.ToastHelper;
import app.util.AppSettings;
import app.util.FileUtils;
import app.util.TwitterUrlUtils;

import com.quavitix.app.snagscope.CaptureError;
import com.quavitix.app.snagscope.CaptureStatus;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.api.AccessVideoErrorFallback;
import com.quavitix.app.snagscope.api.AccessVideoResolver;
import com.quavitix.app.snagscope.api.AccessVideoRetryFallback;
import com.quavitix.app.snagscope.api.BroadcastResponseCombiner;
import com.quavitix.app.snagscope.api.LoaderFailureLogger;
import com.quavitix.app.snagscope.api.PeriscopeFailureLogger;
import com.quavitix.app.snagscope.api.PlaylistErrorFallback;
import com.quavitix.app.snagscope.api.Periscope;
import com.quavitix.app.snagscope.api.ProcessState;
import com.quavitix.app.snagscope.api.SegmentErrorFallback;
import com.quavitix.app.snagscope.api.StreamRecorder;
import com.quavitix.app.snagscope.api.data.AccessVideo;
import com.quavitix.app.snagscope.api.data.AccessVideoPublic;
import com.quavitix.app.snagscope.service.DownloadService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;

public class SnagDownloadTask extends AsyncTask<Void, Object, Void> {

    public static final String LOG_TAG = SnagDownloadTask.class.getSimpleName();

    /**
     * Shared by every task and by ReplayCapture. Each constructor stores a weak reference to the
     * application context when no live one is held, and overwrites flags with the configured
     * broadcast timeout.
     */
    public static final SlotTable contextCache = new SlotTable(0);

    public final String broadcastUrl;

    public final DownloadService service;

    /**
     * Compared as a string throughout. Once it is "EXITING", setState and onProgressUpdate return
     * at once, so the value stays fixed.
     */
    public String state = "PREPARING";

    /**
     * A rowId of -1 means the record has no row; setState and deleteRecord then leave the database
     * alone.
     */
    public BroadcastRecord record;

    public boolean active = true;

    public File partFile;
    public File finalFile;

    public final Date created;

    public String sessionId;

    public CaptureTask captureTask;

    /**
     * Set in doInBackground from whether record was already present. When false, any published
     * error other than BROADCAST_DEAD deletes the row and removes the task from the queue.
     */
    public boolean recordSaved = false;

    public StreamRecorder recorder;

    /**
     * The timeout preference defaults to 15 when unset. The weak reference is replaced only when
     * it is missing or cleared, so the first live application context is kept.
     */
    public SnagDownloadTask(DownloadService context, String broadcastUrl) {
        this.service = context;
        this.broadcastUrl = broadcastUrl;
        this.created = new Date();
        int timeout = AppSettings.getDownloadPrefs(getContext()).getInt(
                getContext().getString(R.string.pref_download_broadcast_timeout), 15);
        WeakReference<?> contextRef = (WeakReference<?>) contextCache.storage;
        if (contextRef == null || contextRef.get() == null) {
            contextCache.storage = new WeakReference<>(context.getApplicationContext());
        }
        contextCache.flags = timeout;
    }

    /**
     * publishProgress is protected in AsyncTask, so these static wrappers let other classes post
     * progress. Each forwards its values unchanged; the name only marks the caller's intent.
     */
    public static void notifyCapturing(SnagDownloadTask task, Object... progress) {
        task.publishProgress(progress);
    }

    public static void notifyStopping(SnagDownloadTask task, Object... progress) {
        task.publishProgress(progress);
    }

    public static void notifyDeleting(SnagDownloadTask task, Object... progress) {
        task.publishProgress(progress);
    }

    public static void notifyResuming(SnagDownloadTask task, Object... progress) {
        task.publishProgress(progress);
    }

    public static void notifyState(SnagDownloadTask task, Object... progress) {
        task.publishProgress(progress);
    }

    public static void notifyError(SnagDownloadTask task, Object... progress) {
        task.publishProgress(progress);
    }

    public static void notifyBroadcastDead(SnagDownloadTask task, Object... progress) {
        task.publishProgress(progress);
    }

    public static void notifyDone(SnagDownloadTask task, Object... progress) {
        task.publishProgress(progress);
    }

    public static void notifyExiting(SnagDownloadTask task, Object... progress) {
        task.publishProgress(progress);
    }

    @Override
    public Void doInBackground(Void... params) {

        final DownloadsDatabase db = service.database;

        // Only a new task (PREPARING) or one restarted by retry (RESUMING) does work; any other
        // state returns null at once.
        if ("PREPARING".equals(state) || isResuming()) {

            if (record != null) {
                recordSaved = true;
            } else {
                recordSaved = false;
            }

            // With no record in hand, an existing row for the same URL means the broadcast is
            // already stored. BROADCAST_PRESENT is then published and nothing else runs. A failed
            // query or missing database counts as no row.
            if (!recordSaved) // Check whether the broadcast exists.
            {
                BroadcastRecord record;
                SQLiteDatabase readableDatabase = db.getReadableDatabase();

                if (readableDatabase != null) {
                    Cursor cursor = readableDatabase.rawQuery(
                            "SELECT * FROM DOWNLOADS WHERE BROADCAST_URL = ?",
                            new String[] {broadcastUrl});
                    try {
                        if (cursor.moveToFirst()) {
                            record = db.readBroadcast(cursor);
                        } else {
                            record = null;
                        }
                    } catch (Exception exc) {
                        record = null;
                    } finally {
                        db.closeCursor(cursor);
                    }
                } else {
                    record = null;
                }

                if (record != null) {
                    publishProgress(CaptureError.BROADCAST_PRESENT);
                    return null;
                }
            }

            String token = AppSettings.getPeriscopeCookie(getContext());
            BroadcastPreparer preparer = new BroadcastPreparer(this, broadcastUrl, token, db);

            // The broadcast id is group 2 of the URL pattern. A URL that does not match reports an
            // error through the preparer and makes no request.
            Matcher matcher = TwitterUrlUtils.PERISCOPE_URL_PATTERN.matcher(broadcastUrl);
            String broadcastId;
            if (matcher.matches()) {
                broadcastId = matcher.group(2);
            } else {
                broadcastId = null;
            }

            // With a token, the public and the authenticated access requests are zipped and
            // combined by BroadcastResponseCombiner. Each request has its own fallback, and an
            // overall failure goes to PeriscopeFailureLogger. blockingGet holds this background
            // thread until the result arrives. Without a token, only the preparer's own
            // loadBroadcast runs.
            if (broadcastId != null) {
                if (token != null) {
                    AccessVideo accessVideoRequest = new AccessVideo(broadcastId);
                    Periscope api = Periscope.api;
                    Scheduler ioScheduler = Schedulers.io();

                    Single.zip(
                            api.accessVideoPublic(broadcastId)
                               .onErrorResumeNext(new AccessVideoErrorFallback(preparer)),
                            api.accessVideo("sid=" + token, accessVideoRequest)
                               .onErrorResumeNext(new AccessVideoRetryFallback(preparer)),
                            new BroadcastResponseCombiner(preparer, broadcastId)
                    )
                    .onErrorReturn(new PeriscopeFailureLogger(preparer))
                    .subscribeOn(ioScheduler)
                    .observeOn(ioScheduler)
                    .blockingGet();
                } else {
                    preparer.loadBroadcast(broadcastId);
                }
            } else {
                preparer.onError("No token found.", new IllegalArgumentException());
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Tasks are equal when their broadcast URLs match, so queue lookups such as indexOf find a
        // task by URL. A task with a null URL equals only itself, matching hashCode's fallback to
        // identity.
        if (obj == this) return true;
        if (obj == null) return false;
        if (SnagDownloadTask.class != obj.getClass()) return false;

        SnagDownloadTask that = (SnagDownloadTask)obj;

        return this.broadcastUrl == null || !this.broadcastUrl.equals(that.broadcastUrl) ? false : true;
    }

    @Override
    public int hashCode() {
        return (broadcastUrl != null) ? broadcastUrl.hashCode() : super.hashCode();
    }

    @Override
    public void onPostExecute(Void unused) {
        service.snagQueue.notifyRemoved(this);
    }

    @Override
    public void onProgressUpdate(Object... updates) {

        // Runs on the UI thread for each publishProgress call. Only CaptureError values are acted
        // on; CaptureStatus values from publishState pass through to the queue notification at the
        // end.
        if ("EXITING".equals(state)) {
            return;
        }

        if (updates.length > 0) {
            for (Object update : updates) {

                if (update instanceof CaptureError) {
                    CaptureError error = (CaptureError)update;

                    if (error == CaptureError.BROADCAST_NOT_FOUND) {
                        ToastHelper.makeText(getContext(), "Broadcast not found.",
                                Toast.LENGTH_SHORT).toast.show();
                    } else if (error == CaptureError.BROADCAST_DEAD) {
                        ToastHelper.makeText(getContext(), "Broadcast dead.",
                                Toast.LENGTH_SHORT).toast.show();
                    } else if (error == CaptureError.BROADCAST_PRESENT) {
                        ToastHelper.makeText(getContext(), "Broadcast already present.",
                                Toast.LENGTH_SHORT).toast.show();
                    } else if (error == CaptureError.CANNOT_CREATE_CAPTURE_DIR) {
                        ToastHelper.makeText(getContext(), "Cannot create capture directory.",
                                Toast.LENGTH_SHORT).toast.show();
                    }

                    // BROADCAST_DEAD keeps the row. Other errors on a task whose record was not
                    // preloaded delete the row and drop the task. For example, after
                    // BROADCAST_PRESENT the record is null, so deleteRecord returns early, but the
                    // task is still removed from the queue.
                    if (error != CaptureError.BROADCAST_DEAD && !recordSaved) {
                        deleteRecord();
                        service.snagQueue.removeTask(this);
                    }
                }
            }
        }

        service.snagQueue.notifyRemoved(this);
    }

    /**
     * Ignored while capturing or already resuming. Otherwise the current capture is stopped. If
     * fewer tasks are active than the max-concurrent preference (default 4), a copy carrying the
     * record, state, recorder, files and session takes this task's queue slot and runs.
     */
    public void retry() {
        if (isCapturing() || isResuming()) {
            return;
        }

        stopCapture();

        if (service.snagQueue.countActive() < AppSettings.getDownloadPrefs(
                service.getApplicationContext()).getInt(service.maxConcurrentKey, 4)) {

            SnagDownloadTask copy = new SnagDownloadTask(service, broadcastUrl);
            copy.record = record;
            copy.state = state;
            copy.recorder = recorder;
            copy.partFile = partFile;
            copy.finalFile = finalFile;
            copy.sessionId = sessionId;
            copy.recordSaved = recordSaved;

            DownloadTaskManager queue = service.snagQueue;
            int index = queue.tasks.indexOf(this);
            boolean replaced;
            // A task no longer in the queue is not restarted.
            if (index >= 0) {
                queue.tasks.set(index, copy);
                queue.notifyRemoved(copy);
                replaced = true;
            } else {
                replaced = false;
            }

            if (replaced) {
                // The copy must be RESUMING before it runs, because its doInBackground proceeds
                // only for PREPARING or RESUMING.
                copy.setState(CaptureStatus.RESUMING, null);
                try {
                    copy.executeOnExecutor(service.downloadExecutor, new Void[0]);
                } catch (RejectedExecutionException exc) {
                    ToastHelper.makeText(service, "Download queue exhausted.",
                            Toast.LENGTH_SHORT).toast.show();
                }
            }
        } else {
            ToastHelper.makeText(service, "Too many snags running.",
                    Toast.LENGTH_SHORT).toast.show();
        }
    }

    /**
     * Refuses while capturing or in a transitional status. A state text that CaptureStatus.valueOf
     * cannot match, such as a BACKTRACKING line, counts as not transitional.
     */
    public void deleteThen(final Callable<Void> callback) {

        if (isCapturing()) {
            return;
        }

        boolean transitional = false;
        try {
            transitional = CaptureStatus.TRANSITIONAL_STATES.contains(CaptureStatus.valueOf(state));
        } catch (IllegalArgumentException exc) {
            // state holds free text that names no status
        }

        if (transitional) {
            return;
        }

        if (captureTask != null) {
            captureTask.stopRecording();
        }

        // DeleteTask runs through the service and calls callback after the row, folder and queue
        // entry are gone.
        service.runTask(new DeleteTask(SnagDownloadTask.this, callback));
    }

    public Context getContext() {
        return service.getApplicationContext();
    }

    /**
     * Both DONE and a progress line such as "BACKTRACKING 3 / 10" count as finished.
     */
    public boolean isFinished() {
        return "DONE".equals(state) ||
               state != null && state.startsWith("BACKTRACKING");
    }

    public boolean isResuming() {
        return "RESUMING".equals(state);
    }

    /**
     * True if the state text says CAPTURING or the recorder reports RUNNING, so a running recorder
     * counts even after the state text changes.
     */
    public boolean isCapturing() {
        return "CAPTURING".equals(state) ||
               recorder != null && recorder.getState() == ProcessState.RUNNING;
    }

    /**
     * Sets the state, then posts the status to onProgressUpdate, which notifies the queue.
     */
    public void publishState(CaptureStatus status) {
        setState(status, null);
        publishProgress(status);
    }

    /**
     * Free text wins over baseState and is kept only in memory. A status is copied to the record,
     * and when not transitional, written to the PROCESSING_STATE column of its row. Nothing
     * changes once the state is EXITING.
     */
    public void setState(CaptureStatus baseState, String text) {

        if ("EXITING".equals(state)) {
            return;
        }

        if (text != null) {
            state = text;
        } else if (baseState != null) {
            String label = state = baseState.label;

            if (record != null && record.rowId != -1L) {
                record.state = baseState;

                boolean transitional = false;
                try {
                    transitional = CaptureStatus.TRANSITIONAL_STATES.contains(CaptureStatus.valueOf(label));
                } catch (IllegalArgumentException exc) {
                    // state holds free text that names no status
                }

                // Transitional statuses are not written, so the stored row keeps the last settled
                // status.
                if (!transitional) {
                    SQLiteOpenHelper database = service.database;
                    long recordId = record.rowId;
                    SQLiteDatabase readableDatabase = database.getReadableDatabase();

                    if (readableDatabase != null) {
                        ContentValues values = new ContentValues();
                        values.put("PROCESSING_STATE", baseState.label);
                        readableDatabase.update("DOWNLOADS", values, "ID = ?",
                                new String[] {String.valueOf(recordId)});
                    }
                }
            }
        }
    }

    /**
     * Acts only while capturing: it marks the task STOPPING, then stops both this task's recorder
     * and the CaptureTask's.
     */
    public void stopCapture() {
        if (isCapturing()) {
            setState(CaptureStatus.STOPPING, null);

            if (recorder != null) {
                recorder.stop();
            }

            if (captureTask != null) {
                captureTask.stopRecording();
            }
        }
    }

    /**
     * A record that is null or has rowId -1 has no row to remove.
     */
    public final void deleteRecord() {
        if (record == null) {
            return;
        }

        long recordId = record.rowId;

        if (recordId == -1L) {
            return;
        }

        DownloadsDatabase db = service.database;
        SQLiteDatabase database = db.getWritableDatabase();

        if (database != null) {
            // If delete throws, the exception is swallowed and setTransactionSuccessful is
            // skipped, so endTransaction rolls the delete back.
            database.beginTransaction();

            try {
                database.delete("DOWNLOADS", "ID = ?",
                                new String[] {String.valueOf(recordId)});
                database.setTransactionSuccessful();
            } catch (Exception exc) {
            } finally {
                database.endTransaction();
            }
        }
    }


    /**
     * onPreExecute stops capture and publishes DELETING. doInBackground removes the row and the
     * broadcast's storage folder. onPostExecute drops the task from the queue and runs the
     * callback, swallowing anything it throws.
     */
    public static class DeleteTask extends AsyncBooleanTask {

        public final SnagDownloadTask task;
        public final Callable<Void> callback;

        public DeleteTask(SnagDownloadTask task, Callable<Void> callback) {
            super();

            this.task = task;
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            task.deleteRecord();

            // The storage folder is found by the record's broadcast id, so a task without a record
            // leaves files untouched.
            if (task.record != null) {
                Context context = task.getContext();
                String broadcastId = task.record.broadcastId;
                File folder = AppSettings.getStorageFile(context, broadcastId);

                if (folder.exists()) {
                    FileUtils.deleteRecursively(folder);
                }
            }

            return Boolean.TRUE;
        }

        @Override
        public void onPostExecute(Boolean result) {
            task.service.snagQueue.removeTask(task);

            if (callback != null) {
                try {
                    callback.call();
                } catch (Throwable error) {
                }
            }
        }

        @Override
        public void onPreExecute() {
            task.stopCapture();
            task.publishState(CaptureStatus.DELETING);
        }
    }

    /**
     * Starts a ReplayCapture for one broadcast. capturing is set on entry and cleared by the
     * recorder listener when capture completes, fails or stops. stopRecording stops the recorder
     * only while that flag is set.
     */
    public static class CaptureTask extends AsyncBooleanTask {

        public static final String LOG_TAG = CaptureTask.class.getSimpleName();

        public final SnagDownloadTask task;

        public final String broadcastId;

        public final File outputDir;

        public StreamRecorder recorder;

        public boolean capturing;

        public CaptureTask(SnagDownloadTask task, String broadcastId, File outputDir) {
            this.task = task;
            this.broadcastId = broadcastId;
            this.outputDir = outputDir;
        }

        public void stopRecording() {
            if (capturing && recorder != null) {
                recorder.stop();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {

            capturing = true;

            Context context = task.getContext();
            String token = AppSettings.getPeriscopeCookie(context);

            ReplayCapture loader = new ReplayCapture(this, broadcastId, token, context);

            if (broadcastId != null) {
                if (token != null) {

                    // With a token, both access calls are zipped and resolved by
                    // AccessVideoResolver, each with its own fallback, and the thread blocks until
                    // they finish. Without a token, the public response alone goes to
                    // AccessVideoCallback through subscribe, so this method returns without
                    // waiting.
                    AccessVideo accessVideoRequest = new AccessVideo(broadcastId, false, true);
                    Periscope api = Periscope.api;
                    Scheduler ioScheduler = Schedulers.io();

                    Single.zip(
                            api.accessVideo("sid=" + token, accessVideoRequest)
                               .onErrorResumeNext(new SegmentErrorFallback(loader)),
                            api.accessVideoPublic(broadcastId, false, true)
                               .onErrorResumeNext(new PlaylistErrorFallback(loader)),
                            new AccessVideoResolver(loader)
                    )
                    .onErrorReturn(new LoaderFailureLogger(loader))
                    .subscribeOn(ioScheduler)
                    .observeOn(ioScheduler)
                    .blockingGet();
                } else {
                    final Single<AccessVideoPublic> fetch =
                            Periscope.api.accessVideoPublic(broadcastId, false, true);
                    Scheduler ioScheduler = Schedulers.io();
                    fetch.subscribeOn(ioScheduler).observeOn(ioScheduler)
                         .subscribe(new AccessVideoCallback(loader));
                }
            } else {
                // With no broadcast id, no request is made and the error goes to the loader.
                loader.reportError("Broadcast not found.", new IllegalArgumentException());
            }

            // Returns TRUE in every branch, whatever the requests produced.
            return Boolean.TRUE;
        }
    }
}
