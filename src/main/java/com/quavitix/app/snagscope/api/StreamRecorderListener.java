package com.quavitix.app.snagscope.api;

import java.io.File;

/**
 * Stream recorder progress listener.
 */
public interface StreamRecorderListener {

    /**
     * Indicates that a capture has stopped.
     */
    void onCaptureStopped();

    /**
     * Indicates that a capture has started.
     */
    void onCaptureStarted();

    /**
     * Indicates that an individual segment has been downloaded.
     * @param segment the local segment file
     */
    public void onSegmentCaptured(File segment, int index, int total);

    /**
     * Indicates that all remaining segments have completed.
     */
    public void onCaptureCompleted();

    /**
     * Called with the cause when a capture fails.
     */
    public void onCaptureFailed(Throwable cause);

    /**
     * Delivers the playlist once it has been loaded.
     */
    public void onPlaylistReady(HlsPlaylistParser playlist);

    /**
     * Delivers the local thumbnail file once it has been generated.
     */
    public void onThumbnailGenerated(File thumbnail);
}
