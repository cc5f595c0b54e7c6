/*
 * Collects a recorder's listener callbacks as strings in one ordered list, so a test can compare
 * the whole sequence with a single equality check. Segments are logged as file name plus
 * index/total and failures by the cause's toString, while playlist and thumbnail callbacks record
 * nothing.
 */
package app.playlist;

import com.quavitix.app.snagscope.api.HlsPlaylistParser;
import com.quavitix.app.snagscope.api.StreamRecorderListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps what a recorder reports, in order (thumbnails left out: they come from another thread). */
class RecordedEvents implements StreamRecorderListener {
    /**
     * Copy-on-write, so adds made from a callback thread and the test's later read of the list
     * need no locking.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    public void onCaptureStopped() {
        events.add("stopped");
    }

    public void onCaptureStarted() {
        events.add("started");
    }

    public void onSegmentCaptured(File segment, int index, int total) {
        events.add(segment.getName() + " " + index + "/" + total);
    }

    public void onCaptureCompleted() {
        events.add("completed");
    }

    public void onCaptureFailed(Throwable cause) {
        events.add("failed " + cause);
    }

    public void onPlaylistReady(HlsPlaylistParser playlist) {
    }

    public void onThumbnailGenerated(File thumbnail) {
    }
}
