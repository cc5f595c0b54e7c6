/*
 * Records a broadcast replay once its access data has loaded. onLoaded builds a
 * PlaylistStreamRecorder for the owning CaptureTask if it has none, attaches a listener, then
 * starts capture into the task's output directory. The listener keeps the CaptureTask's capturing
 * flag and the parent SnagDownloadTask's published state in step with recorder events. It also
 * trims already-known segments from the first playlist. Each captured segment is decrypted with a
 * key that is loaded from disk or fetched once, then reused.
 */
package app.capture.download;

import android.content.Context;
import android.os.Bundle;

import app.capture.download.SnagDownloadTask.CaptureTask;
import app.login.AnalyticsTracker;
import app.playlist.PlaylistStreamRecorder;
import app.playlist.ReplayDataRequest;
import app.playlist.SlotTable;
import app.util.AppSettings;

import com.quavitix.app.snagscope.CaptureStatus;
import com.quavitix.app.snagscope.api.BroadcastStreamLoader;
import com.quavitix.app.snagscope.api.HlsPlaylistParser;
import com.quavitix.app.snagscope.api.MediaSegment;
import com.quavitix.app.snagscope.api.StreamRecorder;
import com.quavitix.app.snagscope.api.StreamRecorderListener;
import com.quavitix.app.snagscope.api.data.AccessVideoPublic;
import com.quavitix.app.snagscope.service.DownloadService;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * onLoaded reads accessVideo, so it expects that field to be filled before it runs. reportError is
 * empty, so errors routed here change no state.
 */
public class ReplayCapture extends ReplayDataRequest {

    public final CaptureTask captureTask;
    public final Context context;

    /**
     * Set after the first onPlaylistReady pass, so segment trimming runs on one playlist only;
     * later playlists are only logged.
     */
    public boolean playlistSeen = false;

    public ReplayCapture(CaptureTask task, String broadcastId, String token, Context context) {
        super(broadcastId, token);
        this.captureTask = task;
        this.context = context;
    }

    @Override
    public void onLoaded() {

        // An existing recorder is reused. Only a null one is built, from the replay URL, a cookie
        // header made by the shared contextCache, and the broadcast start time.
        if (captureTask.recorder == null) {
            SlotTable cache = SnagDownloadTask.contextCache;
            AccessVideoPublic video = this.accessVideo;
            Context recorderContext = cache.getContext();
            String replayUrl = video.getReplayUrl();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cookie", cache.buildCookieHeader(this.accessVideo));
            Date start = video.getBroadcast().getStart();

            captureTask.recorder = new PlaylistStreamRecorder(recorderContext, replayUrl, headers, start);
        }

        // The listener is added before capture(...) is called on the same chain, so events raised
        // once capture begins reach it.
        captureTask.recorder
                   .addListener(new StreamRecorderListener() {
            @Override
            public void onCaptureCompleted() {
                captureTask.capturing = false;

                // DONE and the optional auto-save happen only when the parent task is already
                // finished, meaning its state is DONE or a BACKTRACKING progress line.
                if (captureTask.task.isFinished()) {
                    captureTask.task.publishState(CaptureStatus.DONE);

                    if (AppSettings.isAutoSaveEnabled(context)) {
                        SnagDownloadTask task = captureTask.task;
                        DownloadTaskManager queue = task.service.snagQueue;

                        if (queue != null) {
                            queue.saveTask(context, task);
                        }
                    }
                }
            }

            @Override
            public void onCaptureFailed(Throwable error) {
                // A failure also publishes DONE, and only for an already finished task; capturing
                // is cleared in every case.
                if (captureTask.task.isFinished()) {
                    captureTask.task.publishState(CaptureStatus.DONE);
                }

                captureTask.capturing = false;
            }

            @Override
            public void onCaptureStarted() {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
                String broadcastId = captureTask.broadcastId;

                // The id is cut to at most 36 characters: a 40-character id keeps characters 0 to
                // 35, and a 10-character id is kept whole.
                new Bundle().putString("broadcast_id",
                        broadcastId.substring(0, Math.min(broadcastId.length(), 36)));
                tracker.analytics.logEvent("download_trackback", null);
            }

            @Override
            public void onCaptureStopped() {
                if (captureTask.task.isFinished()) {
                    captureTask.task.publishState(CaptureStatus.STOPPED);
                }

                captureTask.capturing = false;
            }

            @Override
            public void onPlaylistReady(HlsPlaylistParser playlist) {
                playlist.logQueues();

                // Playlists after the first return here, so segments are filtered only once.
                if (playlistSeen) {
                    return;
                }

                // Segments whose file names the parent task's recorder playlist already lists, or
                // has completed, are dropped from the new queue so they are not captured twice.
                StreamRecorder recorder = captureTask.task.recorder;
                HlsPlaylistParser lastPlaylist = recorder.getPlaylist();

                for (MediaSegment segment : playlist.segmentQueue) {
                    String filename = segment.fileName;

                    if (lastPlaylist.segmentNames.contains(filename) ||
                        lastPlaylist.completedSegments.contains(filename)) {
                        playlist.segmentQueue.remove(segment);
                    }
                }

                playlistSeen = true;
            }

            @Override
            public void onSegmentCaptured(File file, int sequence, int target) {

                SnagDownloadTask owner = captureTask.task;
                DownloadService service = owner.service;

                // While the service runs, a finished task's state text becomes a line such as
                // "BACKTRACKING 3 / 10" (sequence 3 of target 10), and DONE is published. That
                // text still starts with BACKTRACKING, so isFinished stays true. If the service is
                // missing or not started, recording is stopped instead.
                if (service != null && service.started) {
                    if (owner.isFinished()) {
                        CaptureStatus baseState = CaptureStatus.DONE;

                        captureTask.task.setState(baseState, "BACKTRACKING " + sequence + " / " + target);
                        SnagDownloadTask.notifyState(captureTask.task, new Object[] {baseState} );
                    }
                } else {
                    captureTask.stopRecording();
                }

                HlsPlaylistParser playlist = captureTask.recorder.getPlaylist();

                // Decryption happens only when the recorder's playlist has a current entry.
                if (playlist.hasCurrentEntry()) {
                    CaptureTask task = ReplayCapture.this.captureTask;

                    File directory = task.outputDir;
                    StreamRecorder client = task.recorder;

                    // The key in data is resolved once: first from the output directory, and if
                    // absent, fetched from the current entry's URI with the sid cookie. Later
                    // segments find data set and reuse it.
                    if (data == null &&
                        (data = BroadcastStreamLoader.loadEncryptionKey(directory)) == null) {
                        HlsPlaylistParser clientPlaylist = client.getPlaylist();

                        data =
                            BroadcastStreamLoader.fetchEncryptionKey(
                               clientPlaylist.hasCurrentEntry() ?
                                       clientPlaylist.currentEntry.uri : null,
                               "sid=" + replayToken);
                    }

                    // The segment is decrypted inside the folder that holds the captured file.
                    playlist.lastSegment
                            .decrypt(file.getParentFile(), data);
                }
            }

            @Override
            public void onThumbnailGenerated(File file) {
            }
        }).capture(captureTask.outputDir);
    }

    @Override
    public void reportError(String errorMessage, Throwable error) {
    }
}
