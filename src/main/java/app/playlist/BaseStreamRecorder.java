/*
 * Shared base for HLS stream recorders. The constructor builds the playlist parser from the URL
 * and headers, and a settings check fixes which thumbnail path generateThumbnail takes. Progress
 * goes out through the notify methods, each of which does nothing while no listener is set.
 * generateThumbnail throttles itself by the age of thumbnail.jpg and hands the work to the shared
 * CallbackRegistry queue or to an AsyncTask.
 */
package app.playlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import app.util.AppConfig;
import app.util.AppSettings;
import app.util.AppUtils;

import app.login.AppConstants;

import callback.CallbackRegistry;

import tasks.DownloadTask;

import thumbnail.ThumbnailCaptureTask;

import com.quavitix.app.snagscope.api.HlsPlaylistParser;
import com.quavitix.app.snagscope.api.ProcessState;
import com.quavitix.app.snagscope.api.StreamRecorder;
import com.quavitix.app.snagscope.api.StreamRecorderListener;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base stream recorder: holds the playlist, the process state and the listener,
 * and generates thumbnails of captured segments.
 */
public abstract class BaseStreamRecorder implements StreamRecorder {
    /**
     * Captures the first decimal number after #EXTINF, e.g. "#EXTINF:10.000," gives "10.000"; a
     * whole-number duration such as "#EXTINF:10," does not match at all.
     */
    public static final Pattern extinfPattern = Pattern.compile("#EXTINF.*?(\\d+\\.\\d+).*", Pattern.CASE_INSENSITIVE);
    /**
     * Needs METHOD, URI and IV in exactly this order; for METHOD=AES-128,URI="k.bin",IV=0x1a2b the
     * groups are AES-128, k.bin and 1a2b, the IV without its 0x prefix.
     */
    public static final Pattern keyPattern = Pattern.compile("#EXT-X-KEY:METHOD=([a-z0-9-]+),URI=\"([^\"]+)\",IV=0x([a-f0-9]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is a leading bare name ending in .ts or a braced number group, e.g. "seg01.ts?x=1"
     * gives "seg01.ts"; a line starting with a scheme fails because ':' is not a word character.
     */
    public static final Pattern segmentUriPattern = Pattern.compile("^([\\w]+\\.(ts|\\{[0-9\\.]+\\})).*$", Pattern.CASE_INSENSITIVE);
    public final HlsPlaylistParser playlist;
    /**
     * Starts READY; in this class only stop() changes it.
     */
    public ProcessState state = ProcessState.READY;
    public StreamRecorderListener listener;
    /**
     * Fixed at construction; true sends thumbnail work through the download queue instead of
     * MediaMetadataRetriever.
     */
    public final boolean useDownloadQueue;

    public BaseStreamRecorder(Context context, String url, final Map<String, String> headers) {
        playlist = new HlsPlaylistParser(url, headers);
        useDownloadQueue = AppSettings.isFfmpegUnsupported(context);
    }

    @Override
    public StreamRecorder addListener(final StreamRecorderListener streamRecorderListener) {
        // Keeps a single listener, so a second call replaces the first; returning this allows
        // chaining.
        listener = streamRecorderListener;
        return this;
    }

    public void notifyCaptureFailed(final Throwable exception) {
        // The failure cause is not passed on to the listener.
        if (listener != null) listener.onCaptureFailed(null);
    }

    public void notifyCaptureCompleted() {
        if (listener != null) listener.onCaptureCompleted();
    }

    public void notifyCaptureStopped() {
        if (listener != null) listener.onCaptureStopped();
    }

    public void notifySegmentCaptured(final File segment, final int totalCount, final int downloadCount) {
        if (listener != null) listener.onSegmentCaptured(segment, totalCount, downloadCount);
    }

    @SuppressLint("StaticFieldLeak")
    public void generateThumbnail(final File videoFile) {
        if (AppConfig.thumbnailsEnabled) {
            File parentDir = videoFile.getParentFile();
            File thumbFile = new File(parentDir, "thumbnail.jpg");
            // For a missing file lastModified() is 0, so the age is huge, and exists() below
            // covers that case anyway. A thumbnail written 1500 ms ago is skipped; one 2500 ms old
            // is redone.
            long thumbModified = System.currentTimeMillis() - thumbFile.lastModified();

            if (!thumbFile.exists() || thumbModified >= 2000) { // limit to 1 per 2 seconds
                if (useDownloadQueue) {
                    // Generate thumbnail using the download queue
                    File tempFile = new File(parentDir, "temp_thumbnail.jpg");

                    // The frame goes to temp_thumbnail.jpg first, so thumbnail.jpg stays in place
                    // until the new one is ready.
                    DownloadTask task = new ThumbnailCaptureTask(videoFile, tempFile) {
                        @Override
                        public void onComplete(String urlStr) {
                            // The old thumbnail is kept as prev_thumbnail.jpg before the new file
                            // takes its name.
                            if (thumbFile.exists()) {
                                File prevThumbFile = new File(parentDir, "prev_thumbnail.jpg");
                                thumbFile.renameTo(prevThumbFile);
                            }
                            if (tempFile.exists()) tempFile.renameTo(thumbFile);
                            if (listener != null) {
                                listener.onThumbnailGenerated(thumbFile);
                            }
                        }

                        @Override
                        public void onError(int code) {
                            new StringBuilder("  videoFile = ").append(videoFile);
                            new StringBuilder().append("  thumbFile = ").append(thumbFile);
                        }

                        @Override
                        public void onCancelled() {
                            // do nothing
                        }
                    };
                    CallbackRegistry queue = AppConstants.callbacks;
                    task.registry = queue;
                    queue.tasks.add(task);
                    queue.process();
                } else {
                    // Generate thumbnail
                    new AsyncTask<Void, Void, Bitmap>() {
                        // Runs off the main thread on THREAD_POOL_EXECUTOR, so several thumbnails
                        // can be taken in parallel instead of queuing on AsyncTask's default
                        // serial executor.
                        @Override
                        public Bitmap doInBackground(Void... params) {
                            Bitmap bitmap = null;
                            try {
                                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                mediaMetadataRetriever.setDataSource(videoFile.getAbsolutePath());
                                // A time of -1 asks for any representative frame, and
                                // OPTION_CLOSEST_SYNC takes a sync frame, so no exact seek is
                                // needed.
                                bitmap = mediaMetadataRetriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                mediaMetadataRetriever.release();
                                if (null != bitmap)
                                    AppUtils.saveBitmap(bitmap, parentDir, "thumbnail.jpg", "prev_thumbnail.jpg");
                            } catch (Exception ex) {
                                // no thumbnail on failure
                            }
                            // A null result, including after any exception, keeps onPostExecute
                            // from notifying the listener.
                            return bitmap;
                        }

                        @Override
                        public void onPostExecute(Bitmap bitmap) {
                            // Runs on the main thread, so the listener receives
                            // onThumbnailGenerated there.
                            if (null != bitmap)
                                if (listener != null) {
                                    listener.onThumbnailGenerated(thumbFile);
                                }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    public boolean isDone() {
        return state == ProcessState.DONE;
    }

    public boolean isError() {
        return state == ProcessState.ERROR;
    }

    @Override
    public HlsPlaylistParser getPlaylist() {
        return playlist;
    }

    @Override
    public ProcessState getState() {
        return state;
    }

    public boolean isRunning() {
        return state == ProcessState.RUNNING;
    }

    public boolean isStopped() {
        return state == ProcessState.STOPPED;
    }

    @Override
    public StreamRecorder stop() {
        state = ProcessState.STOPPED;
        return this;
    }
}
