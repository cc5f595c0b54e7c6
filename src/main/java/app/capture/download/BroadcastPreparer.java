package app.capture.download;

import android.content.Context;
import android.content.SharedPreferences;


import app.login.AnalyticsTracker;
import app.database.BroadcastRecord;
import app.database.DownloadsDatabase;
import app.playlist.PlaylistStreamRecorder;
import app.playlist.SegmentRecorder;
import app.playlist.SlotTable;
import app.util.AppSettings;

import com.quavitix.app.snagscope.CaptureError;
import com.quavitix.app.snagscope.CaptureStatus;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.api.BroadcastStreamLoader;
import com.quavitix.app.snagscope.api.HlsPlaylistParser;
import com.quavitix.app.snagscope.api.ProcessState;
import com.quavitix.app.snagscope.api.StreamRecorder;
import com.quavitix.app.snagscope.api.StreamRecorderListener;

import java.io.File;
import java.util.HashMap;

public class BroadcastPreparer extends BroadcastStreamLoader {

    public final SnagDownloadTask session;
    public final DownloadsDatabase database;

    public BroadcastPreparer(SnagDownloadTask download, String broadcastId, String accessKey, DownloadsDatabase database) {
        super(broadcastId, accessKey);
        this.session = download;
        this.database = database;
    }

    @Override
    public void onError(String sessionId, Throwable error) {

        // Errors after the session has finished or reached STOPPED are ignored.
        if (!session.isFinished() && !CaptureStatus.STOPPED.name().equals(session.state)) {

            SnagDownloadTask.notifyDeleting(session, CaptureError.BROADCAST_NOT_FOUND);

            // An error while resuming ends the session as DONE; otherwise it ends as FAILED.
            session.setState(session.isResuming() ? CaptureStatus.DONE : CaptureStatus.FAILED, null);

            SnagDownloadTask.notifyResuming(session);

        }

    }

    @Override
    public void onStreamReady() {

        // Update task information.

        if (session.recordSaved)
            session.record.populateFrom(accessVideo);
        else
            session.record = new BroadcastRecord(accessVideo, session.broadcastUrl);

        session.sessionId = accessVideo.getBroadcast().getImageUrlSmall();

        SnagDownloadTask.notifyError(session);

        // Gather useful information from access video information.

        String bid = accessVideo.getBroadcast().getId();
        String vty = accessVideo.getType();
        String uid = accessVideo.getBroadcast().getUsername();
        String cst = accessVideo.getBroadcast().getStatus();

        // If this is the first time we're capturing this task, check the database for a duplicate and
        // then save our record to the database.

        if (!session.recordSaved && database.containsDownload(bid)) {
            // The duplicate check runs only before the record is first saved; a broadcast id
            // already in the database ends the task here, before any insert or recorder is
            // created.
            SnagDownloadTask.notifyBroadcastDead(session, CaptureError.BROADCAST_PRESENT);
            return;
        }

        if (!session.recordSaved && !session.isResuming()) {
            // Only a first, non-resuming capture inserts a row; a resuming or already saved
            // session keeps its existing record id.
            session.record.rowId = database.insertDownload(session.record);
        }

        // Create a stream recorder for the live or replay stream.

        if (session.recorder == null) {
            // The recorder is built once per session and reused on later stream-ready calls.
            SlotTable ctx = SnagDownloadTask.contextCache;
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cookie", ctx.buildCookieHeader(accessVideo));
            session.recorder = isLive()
                ? new SegmentRecorder(ctx.getContext(), accessVideo.getHlsUrl(), headers, ctx.flags)
                : new PlaylistStreamRecorder(ctx.getContext(), accessVideo.getReplayUrl(), headers);
        }

        // Ensure the capture directory exists and holds a .nomedia marker.

        File outDir = AppSettings.getStorageFile(session.getContext(), bid);
        // Recording starts only if a branch below sets this; a STOPPING session never starts.
        boolean canCap = false;
        ProcessState st = session.recorder.getState();
        String.valueOf(st);

        if (!CaptureStatus.STOPPING.name().equals(session.state)) {

            // A SegmentRecorder kept from an earlier live call is not restarted once the broadcast
            // is no longer live; the session is marked DONE and nothing is recorded.
            if (session.recorder instanceof SegmentRecorder && !isLive()) {

                session.setState(CaptureStatus.DONE, null);

            }
            else if (outDir.exists()) {

                canCap = true;

            }
            else if (outDir.mkdirs()) {

                // A newly made directory allows capture only if the .nomedia entry, made here as a
                // directory, is created too.
                canCap = new File(outDir, ".nomedia").mkdir();

            }
            else {

                // No capture begins when the directory cannot be created.
                SnagDownloadTask.notifyDone(session, CaptureError.CANNOT_CREATE_CAPTURE_DIR);
            }

        }

        // Start recording.

        if (canCap) {

            session.recorder.addListener(new StreamRecorderListener() {

                @Override
                public void onCaptureCompleted() {

                    session.setState(CaptureStatus.DONE, null);

                    // Auto-save is skipped while a trackback task is still capturing, and when no
                    // saver is set.
                    boolean capturing = session.captureTask != null && session.captureTask.capturing;
                    if (AppSettings.isAutoSaveEnabled(session.getContext()) && !capturing) {

                        DownloadTaskManager saver = session.service.snagQueue;
                        if (saver != null)
                            saver.saveTask(session.getContext(), session);

                    }

                }

                @Override
                public void onCaptureFailed(Throwable error) {

                    session.setState(CaptureStatus.FAILED, null);

                    SnagDownloadTask.notifyStopping(session, CaptureError.BROADCAST_DEAD);

                }

                @Override
                public void onCaptureStopped() {

                    session.setState(CaptureStatus.STOPPED, null);

                }

                @Override
                public void onPlaylistReady(HlsPlaylistParser playlist) {

                    playlist.logQueues();

                }

                @Override
                public void onSegmentCaptured(File segment, int index, int count) {

                    // Replays show progress as "index / count", for example "3 / 10"; live streams
                    // show the segment file name.
                    if (session.recorder instanceof PlaylistStreamRecorder)
                        session.setState(CaptureStatus.CAPTURING, Integer.toString(index) + " / " + Integer.toString(count));
                    else
                        session.setState(CaptureStatus.CAPTURING, segment.getName());

                    SnagDownloadTask.notifyExiting(session, CaptureStatus.CAPTURING);

                    HlsPlaylistParser playlist = session.recorder.getPlaylist();
                    // The last segment is processed only when the playlist has a current entry.
                    if (playlist.hasCurrentEntry()) {
                        playlist.lastSegment
                                .decrypt(segment.getParentFile(), encryptionKey(outDir, session.recorder));
                    }

                }

                @Override
                public void onCaptureStarted() {

                    session.setState(CaptureStatus.CAPTURING, null);

                    if (isLive()) {

                        Context context = session.getContext();
                        final SharedPreferences prefs = AppSettings.getGeneralPrefs(context);
                        if (prefs.getBoolean(context.getString(R.string.pref_general_enable_trackback), false)) {

                            // At most one trackback task runs at a time, and only for live
                            // broadcasts with the preference on (off by default).
                            boolean capturing = session.captureTask != null && session.captureTask.capturing;
                            if (!capturing) {
                                session.captureTask = new SnagDownloadTask.CaptureTask(session, bid, outDir);
                                session.service.runTask(session.captureTask);
                            }

                        }

                    }


                    AnalyticsTracker.getInstance(session.getContext()).trackBroadcastStart(bid, vty, uid, cst);

                }

                @Override
                public void onThumbnailGenerated(File thumbnail) {

                    // The first thumbnail becomes the final file; later ones do not replace it.
                    if (session.finalFile == null)
                        session.finalFile = thumbnail;

                    session.active = true;
                    SnagDownloadTask.notifyCapturing(session);

                }

            }).capture(outDir);

        }

    }


    /**
     * The broadcast's key, kept once known: read from the capture folder, or else fetched for the
     * stream that the playlist's key entry names.
     */
    public byte[] encryptionKey(File folder, StreamRecorder recorder) {
        if (encryptionKey == null && (encryptionKey = loadEncryptionKey(folder)) == null) {
            HlsPlaylistParser playlist = recorder.getPlaylist();
            encryptionKey = fetchEncryptionKey(playlist.currentEntry.uri, "sid=" + secondaryId);
        }
        return encryptionKey;
    }
}
