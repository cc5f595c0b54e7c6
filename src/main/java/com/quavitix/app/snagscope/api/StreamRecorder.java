package com.quavitix.app.snagscope.api;

import java.io.File;

/**
 * Records a Periscope stream.
 */
public interface StreamRecorder {

    /**
     * Gets the playlist.
     */
    HlsPlaylistParser getPlaylist();

    /**
     * Gets the state.
     */
    ProcessState getState();

    /**
     * Adds a listener.
     */
    StreamRecorder addListener(StreamRecorderListener listener);

    /**
     * Captures the stream.
     * @param folder the target folder
     */
    StreamRecorder capture(File folder);

    /**
     * Stops the ongoing capture.
     */
    StreamRecorder stop();
}
