/*
 * Carries a broadcast id with two flags, replay redirect and latest replay playlist, each readable
 * and settable.
 */
package com.quavitix.app.snagscope.api.data;

public class AccessVideo {

    private String broadcastId;
    private boolean replayRedirect;
    private boolean latestReplayPlaylist;

    /**
     * Delegates with both flags false, so this form asks for neither option.
     */
    public AccessVideo(String broadcastId) {
        this(broadcastId, false, false);
    }

    public AccessVideo(String broadcastId, boolean replayRedirect, boolean latestReplayPlaylist) {
        this.broadcastId = broadcastId;
        this.replayRedirect = replayRedirect;
        this.latestReplayPlaylist = latestReplayPlaylist;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public boolean getLatestReplayPlaylist() {
        return latestReplayPlaylist;
    }

    public boolean getReplayRedirect() {
        return replayRedirect;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setLatestReplayPlaylist(boolean latestReplayPlaylist) {
        this.latestReplayPlaylist = latestReplayPlaylist;
    }

    public void setReplayRedirect(boolean replayRedirect) {
        this.replayRedirect = replayRedirect;
    }
}
