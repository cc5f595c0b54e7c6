/*
 * Holds the replay id and token for one request and receives its outcome through two callbacks;
 * AccessVideoCallback sets accessVideo before calling onLoaded, or calls reportError instead.
 */
package app.playlist;

import com.quavitix.app.snagscope.api.data.AccessVideoPublic;

/**
 * Receives access video replay data once it has been retrieved.
 */
public abstract class ReplayDataRequest {

    public static final int DEFAULT_VALUE = 0;
    public AccessVideoPublic accessVideo;
    public final String replayId;
    public final String replayToken;
    public byte[] data;

    public ReplayDataRequest(final String replayId,
            final String replayToken) {
        this.replayId = replayId;
        this.replayToken = replayToken;
    }

    public abstract void reportError(String message, Throwable t);

    public abstract void onLoaded();
}
