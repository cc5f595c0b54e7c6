/*
 * Records a live segmented stream into a directory by polling its playlist and downloading
 * segments until stopped or the stream stalls. capture loops: every second pass reloads the
 * playlist and feeds lines matching extinfPattern, keyPattern and segmentUriPattern into the
 * playlist's queue, and tracks whether the last listed segment stays the same. Each pass then
 * downloads one queued segment with retries, makes a thumbnail and notifies the listener. The
 * inherited state decides every loop step and is settled in the finally block.
 */
package app.playlist;

import android.content.Context;


import com.quavitix.app.snagscope.api.MediaSegment;
import com.quavitix.app.snagscope.api.ProcessState;
import com.quavitix.app.snagscope.api.StreamRecorder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class SegmentRecorder extends BaseStreamRecorder {

    public int segmentCount;
    /**
     * How many consecutive reloads may end on an unchanged last segment before the capture may
     * stop.
     */
    public final int repeatLimit;

    public SegmentRecorder(final Context context, String playlistUrl,
            Map<String, String> httpHeaders, int repeatCount) {
        super(context, playlistUrl, httpHeaders);
        this.repeatLimit = repeatCount;
    }

    @Override
    public StreamRecorder capture(File outputDir) {
        state = ProcessState.RUNNING;
        if (listener != null) {
            listener.onCaptureStarted();
        }
        try {
            // Read once, so every segment URL is this base plus the segment's file name for the
            // whole capture.
            String baseUrl = playlist.getBaseUrl();
            String previousLogicalPath = null;
            int iteration = 0;
            boolean repeatLimitReached = false;
            String key = null;
            File currentFile = null;
            String localPath = null;
            String iv = null;
            ResponseBody body = null;
            InputStream input = null;
            Response response = null;
            int repeats = 0;
            while (isRunning()) {
                // the playlist is reloaded every other cycle
                if (iteration % 2 == 0) {
                    playlist.reset();
                    try {
                        BufferedReader reader = null;
                        try {
                            playlist.loadPlaylist(playlist.playlistUrl);
                            BufferedReader loaded = playlist.reader;
                            // The reader is used only when the playlist reports segments; a failed
                            // or empty load reads nothing and leaves key unchanged, so it counts
                            // as a repeat below.
                            if (loaded != null && playlist.hasSegments) {
                                reader = loaded;
                            }
                        } catch (Exception e) {
                            // the playlist is loaded again on a later cycle
                        }
                        if (reader != null) {
                            try {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    Matcher m = extinfPattern.matcher(line);
                                    if (m.matches() && m.groupCount() > 0) {
                                        // Kept until the next segment line, which enqueues it
                                        // together with that segment's URI.
                                        localPath = m.group(1);
                                        continue;
                                    }
                                    m = keyPattern.matcher(line);
                                    if (m.matches() && m.groupCount() > 1) {
                                        String key2 = m.group(1);
                                        String keyMethod = m.group(2);
                                        iv = m.group(3);
                                        // An entry is created only when none is set; later key
                                        // lines just replace iv for the segments after them.
                                        if (playlist.currentEntry == null) {
                                            playlist.currentEntry = playlist.new PlaylistEntry(key2, keyMethod);
                                        }
                                        continue;
                                    }
                                    m = segmentUriPattern.matcher(line);
                                    if (m.matches()) {
                                        key = m.group(1);
                                        // After the loop key holds the URI of the last segment
                                        // line read, which the repeat check compares.
                                        playlist.enqueueSegment(key, localPath, iv);
                                    }
                                }
                                // Breaking here still runs the finally below, so the playlist is
                                // closed when a stop arrives mid-read.
                                if (!isRunning()) {
                                    break;
                                }
                                if (listener != null) {
                                    listener.onPlaylistReady(playlist);
                                }
                            } catch (Exception e) {
                                // reading stops at the first error
                            }
                        }
                    } finally {
                        playlist.close();
                    }

                    // Example with repeatLimit 3: the first load ending on segment s stores s, and
                    // each further load ending on s raises repeats to 1, 2, 3; the third sets the
                    // flag, which is never cleared. A different last segment resets repeats to 0.
                    if (key != null && key.equals(previousLogicalPath)) {
                        repeats++;
                        if (repeats >= repeatLimit) {
                            repeatLimitReached = true;
                        }
                    } else {
                        repeats = 0;
                    }
                    previousLogicalPath = key;
                }

                boolean success = false;
                MediaSegment segment;
                // nextSegment is only called while running; when it returns null the loop ends
                // only if the flag is set, otherwise the pass waits.
                if (!isRunning() || (segment = playlist.nextSegment()) == null) {
                    // stop once the playlist has ended on the same segment too often
                    if (repeatLimitReached) {
                        break;
                    }
                } else {
                    int fetchAttempts = 0;
                    // Up to 3 store attempts, each with up to 3 requests, so one segment costs at
                    // most 9 requests before the loop moves on.
                    while (fetchAttempts < 3) {
                        if (!isRunning()) {
                            break;
                        }
                        String url = baseUrl + segment.fileName;
                        int apiAttempts = 0;
                        // A body from an earlier segment is already closed, so it is never reused.
                        body = null;
                        while (apiAttempts < 3 && isRunning()) {
                            try {
                                response = playlist.fetchPlaylist(url).execute();
                                // A response counts only with status 200 and a body; the inner
                                // loop breaks with body set, or ends with body null after 3
                                // failures.
                                if (response.code() != 200 || (body = response.body()) == null) {
                                    // The request is retried, so this response is closed first.
                                    response.close();
                                    apiAttempts++;
                                    continue;
                                }
                            } catch (IOException e) {
                                apiAttempts++;
                                continue;
                            }
                            break;
                        }
                        try {
                            if (body != null) {
                                try {
                                    input = new BufferedInputStream(body.byteStream());
                                    currentFile = segment.store(outputDir, input);
                                    success = currentFile.exists() && currentFile.length() > 0;
                                    if (!success) {
                                        currentFile.getAbsolutePath();
                                    }
                                } catch (IOException e) {
                                }
                            }
                        } finally {
                            if (response != null) {
                                response.close();
                            }
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    // ignored
                                }
                            }
                        }
                        if (success) {
                            break;
                        }
                        fetchAttempts++;
                    }
                    if (!isRunning()) {
                        break;
                    }
                    if (success) {
                        generateThumbnail(currentFile);
                        segmentCount++;
                        if (listener != null) {
                            listener.onSegmentCaptured(currentFile,
                                    segmentCount, segmentCount);
                        }
                    }
                }
                // Failed or empty passes wait 5 slices of 200 ms, one second in all, checking
                // isRunning before each so a stop cuts it short. After an interrupt the flag stays
                // set, so the remaining sleeps throw at once.
                if (!success) {
                    for (int i = 0; i < 5; i++) {
                        if (isRunning()) {
                            // A real wait: SystemClock.sleep only moves a test host's clock.
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
                iteration++;
            }
        } catch (Exception e) {
            // The listener is told here, so the finally block does not report this failure again.
            state = ProcessState.ERROR;
            if (listener != null) {
                listener.onCaptureFailed(e);
            }
        } finally {
            playlist.reset();
            playlist.close();

            // A stop wins; otherwise one or more stored segments means completed, and zero means
            // failed with no cause, as when the repeat limit ends a capture that never stored a
            // file.
            if (isStopped()) {
                notifyCaptureStopped();
            } else if (!isError() && !isDone() && segmentCount > 0) {
                state = ProcessState.DONE;
                notifyCaptureCompleted();
            } else if (!isError()) {
                state = ProcessState.ERROR;
                notifyCaptureFailed(null);
            }
        }
        return this;
    }

}
