/*
 * Mutable record of one broadcast download. populateFrom copies the id, status, start, lock flag
 * and user names from an AccessVideoPublic, and DownloadsDatabase maps these fields to and from
 * its DOWNLOADS columns. New records start as PREPARING, and rowId stays -1 unless a database row
 * sets it.
 */
package app.database;

import com.quavitix.app.snagscope.CaptureStatus;
import com.quavitix.app.snagscope.api.data.AccessVideoPublic;

import java.util.Date;
import java.util.regex.Pattern;

import app.util.TwitterUrlUtils;

public class BroadcastRecord {

    public String broadcastId;
    public String broadcastStatus;
    public Date broadcastStart;
    public boolean isLive;
    public boolean isLocked;
    public long rowId = -1;
    public CaptureStatus state;
    public String url;
    public String userDisplayName;
    public String userName;

    public BroadcastRecord() {
        this.state = CaptureStatus.PREPARING;
    }

    /**
     * The url comes from the caller's string, not from the video, and stays unchanged by
     * populateFrom.
     */
    public BroadcastRecord(AccessVideoPublic video, String str) {
        this.url = str;
        this.state = CaptureStatus.PREPARING;

        populateFrom(video);
    }

    /**
     * Overwrites every field except url, rowId and state; each line calls video.getBroadcast()
     * again.
     */
    public void populateFrom(AccessVideoPublic video) {
        final Pattern pattern = TwitterUrlUtils.PERISCOPE_URL_PATTERN;

        // Any type other than exactly "StreamTypeReplay", including null, counts as live.
        this.isLive = !"StreamTypeReplay".equals(video.getType());
        this.isLocked = video.getBroadcast().isLocked();
        this.broadcastId = video.getBroadcast().getId();
        this.broadcastStatus = video.getBroadcast().getStatus();
        this.broadcastStart = video.getBroadcast().getStart();
        this.userDisplayName = video.getBroadcast().getUserDisplayName();
        this.userName = video.getBroadcast().getUsername();
    }
}
