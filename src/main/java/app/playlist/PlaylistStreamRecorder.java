/*
 * Records a segmented media stream: it reads the loaded playlist line by line, queuing each
 * segment URI with the latest duration and IV, then downloads the queued segments in order into
 * the given file location and reports progress to the listener. Parsing and downloading share the
 * inherited playlist object, state and listener, plus the segmentCount and segmentIndex counters.
 * Parsing runs only in the READY state. Downloading runs only when at least one segment was
 * counted, and afterwards the listener is told how the run ended.
 */
package app.playlist;

import android.content.Context;


import app.util.FileUtils;

import com.quavitix.app.snagscope.api.MediaSegment;
import com.quavitix.app.snagscope.api.ProcessState;
import com.quavitix.app.snagscope.api.StreamRecorder;
import com.quavitix.app.snagscope.api.StreamRecorderListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class PlaylistStreamRecorder extends BaseStreamRecorder {

    /**
     * When set, the queue is rebuilt after parsing, stored file timestamps are mirrored around
     * this time, and thumbnails are skipped.
     */
    public Date startTime = null;
    /**
     * Number of segment URIs queued during parsing; downloading starts only when it is positive,
     * and it is passed as the total with each progress notification.
     */
    public int segmentCount = 0;
    /**
     * Count of stored segments, pre-incremented before each notification so the first reported
     * index is 1; a positive value at the end marks the run as completed.
     */
    public int segmentIndex;

    public PlaylistStreamRecorder(Context context, String playlistUrl, Map<String, String> cookies) {
        super(context, playlistUrl, cookies);
    }

    public PlaylistStreamRecorder(Context context, String playlistUrl, Map<String, String> cookies, Date startTime) {
        super(context, playlistUrl, cookies);
        this.startTime = startTime;
    }

    @Override
    public StreamRecorder capture(File file) {
        // Parsing happens only from READY; in any other state the current segmentCount alone
        // decides whether downloading starts.
        if (state == ProcessState.READY) {
            // URLs of 8 characters or fewer are not parsed, so no segments are counted here.
            if (playlist.playlistUrl != null && playlist.playlistUrl.length() > 8) {
                try {
                    playlist.loadPlaylist(playlist.playlistUrl);
                    BufferedReader reader = playlist.reader;
                    if (reader != null && playlist.hasSegments) {
                        String duration = null;
                        String iv = null;
                        for (String line; (line = reader.readLine()) != null; ) {
                            String body;
                            // A duration line saves its first group for the next segment URI and
                            // consumes the line.
                            Matcher segmentMatcher = extinfPattern.matcher(line);
                            if (segmentMatcher.matches() && segmentMatcher.groupCount() > 0) {
                                duration = segmentMatcher.group(1);
                                continue;
                            }
                            Matcher keyMatcher = keyPattern.matcher(line);
                            // A key line updates the IV for later segments, but only the first
                            // key's method and URI become the playlist's current entry.
                            if (keyMatcher.matches() && keyMatcher.groupCount() > 1) {
                                String method = keyMatcher.group(1);
                                String keyUri = keyMatcher.group(2);
                                iv = keyMatcher.group(3);
                                if (playlist.currentEntry == null) {
                                    playlist.currentEntry = playlist. new PlaylistEntry(method, keyUri);
                                }
                                continue;
                            }
                            Matcher segmentUriMatcher = segmentUriPattern.matcher(line);
                            // Each URI line queues a segment with the most recent duration and IV;
                            // neither is cleared afterwards, so both carry over to following
                            // segments until replaced.
                            if (segmentUriMatcher.matches()) {
                                body = segmentUriMatcher.group(1);
                                playlist.enqueueSegment(body, duration, iv);
                                segmentCount++;
                            }
                        }
                        if (hasStartTime()) {
                            playlist.rebuildQueue();
                        }
                        StreamRecorderListener readyListener = this.listener;
                        if (readyListener != null) {
                            readyListener.onPlaylistReady(playlist);
                        }
                    }
                } catch (Exception e) {
                    StreamRecorderListener failedListener = this.listener;
                    if (failedListener != null) {
                        failedListener.onCaptureFailed(e);
                    }
                } finally {
                    // The playlist reader is closed whether or not parsing succeeded.
                    playlist.close();
                }
            }
        }
        if (segmentCount > 0) {
            state = ProcessState.RUNNING;
            StreamRecorderListener startedListener = this.listener;
            if (startedListener != null) {
                startedListener.onCaptureStarted();
            }
            String urlBase = playlist.getBaseUrl();
            ResponseBody responseBody = null;
            File previous = null;
            Response response = null;
            InputStream inputStream = null;
            try {
                // isRunning is rechecked in the segment, attempt and request loops, so a stop ends
                // all three without starting another download.
                while (isRunning()) {
                    MediaSegment segment = playlist.nextSegment();
                    if (segment == null) {
                        break;
                    }
                    boolean fetched = false;
                    // Up to three download attempts per segment, each retrying the request up to three times.
                    for (int attempt = 0; attempt < 3 && isRunning(); attempt++) {
                        String target = urlBase + segment.fileName;
                        // A body from an earlier attempt is already closed, so it is never reused.
                        responseBody = null;
                        for (int request = 0; request < 3 && isRunning(); request++) {
                            try {
                                // An IOException from execute is swallowed and uses up one of the
                                // three requests.
                                response = playlist.fetchPlaylist(target).execute();
                                // Only status 200 with a non-null body ends the request loop;
                                // three 404 responses, for example, leave responseBody null and
                                // the attempt stores nothing.
                                if (response.code() == 200) {
                                    responseBody = response.body();
                                    if (responseBody != null) {
                                        break;
                                    }
                                }
                                // The request is retried, so this response is closed first.
                                response.close();
                            } catch (IOException e) {
                            }
                        }
                        try {
                            if (responseBody != null) {
                                inputStream = new BufferedInputStream(responseBody.byteStream());
                                // The returned file is the one later checked for content and
                                // passed to the thumbnail and progress calls.
                                previous = segment.store(file, inputStream);
                                if (hasStartTime()) {
                                    // Mirrors the modification time around startTime: with a start
                                    // of 1000000 and a file written at 1005000, the result is
                                    // 995000, so later segments get earlier timestamps.
                                    previous.setLastModified(startTime.getTime() - (previous.lastModified() - startTime.getTime()));
                                }
                                // A missing or empty file counts as a failed attempt, and the next
                                // attempt fetches the segment again.
                                fetched = previous.exists() && previous.length() > 0;
                                if (fetched) {
                                    break;
                                }
                                previous.toString();
                            }
                        } catch (IOException e2) {
                        } finally {
                            // The response and stream of this attempt are closed before the next
                            // attempt or segment begins.
                            if (response != null) {
                                response.close();
                            }
                            File[] fileArr = FileUtils.EMPTY_FILES;
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e3) {
                                }
                            }
                        }
                    }
                    // A stop during the retries ends the loop before any notification for the
                    // segment in progress.
                    if (!isRunning()) {
                        break;
                    }
                    // A segment that failed all attempts is skipped without a notification, and
                    // downloading moves on to the next one.
                    if (fetched) {
                        if (!hasStartTime()) {
                            generateThumbnail(previous);
                        }
                        notifySegmentCaptured(previous, ++segmentIndex, segmentCount);
                    }
                }
            } catch (Exception e4) {
                // Unchecked errors from the download loop set ERROR and are reported here once;
                // the finally block then sees isError and sends nothing more.
                state = ProcessState.ERROR;
                StreamRecorderListener failedListener = this.listener;
                if (failedListener != null) {
                    failedListener.onCaptureFailed(e4);
                }
            } finally {
                playlist.reset();
                playlist.close();
                // A stop wins; otherwise one or more stored segments gives DONE, and a run with
                // none stored ends as ERROR with a null cause unless an error was already
                // reported.
                if (isStopped()) {
                    notifyCaptureStopped();
                } else if (!isError() && !isDone() && segmentIndex > 0) {
                    state = ProcessState.DONE;
                    notifyCaptureCompleted();
                } else if (!isError()) {
                    state = ProcessState.ERROR;
                    notifyCaptureFailed(null);
                }
            }
        } else {
            // With no queued segments there is nothing to record, so the capture fails with no
            // exception.
            state = ProcessState.ERROR;
            notifyCaptureFailed(null);
        }
        // Returns itself so the caller can chain further calls.
        return this;
    }

    public final boolean hasStartTime() {
        return startTime != null;
    }
}
