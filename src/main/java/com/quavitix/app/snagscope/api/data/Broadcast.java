/*
 * Holds one broadcast's id, user names, viewer count, status, channel, small image URL, state,
 * lock flag and start time. Equality compares all ten fields, while the hash uses only the id.
 */
package com.quavitix.app.snagscope.api.data;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class Broadcast {

    private String id;
    private String userDisplayName;
    private String username;
    /**
     * The primary JSON key is "n_total_watching", and "total_watching" is also accepted when
     * reading.
     */
    @SerializedName(alternate = {"total_watching"},
            value = "n_total_watching")
    private int numTotalWatching;
    private String status;
    private String channelName;
    private String imageUrlSmall;
    private String state;
    private boolean isLocked;
    private Date start;

    /**
     * Every String and Date field in this object is dereferenced, so a null in any of them throws
     * NullPointerException; Date equality compares milliseconds.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Broadcast) {
            Broadcast other = (Broadcast) obj;

            if (!this.id.equals(other.id)) {
                return false;
            }
            if (!this.channelName.equals(other.channelName)) {
                return false;
            }
            if (!this.imageUrlSmall.equals(other.imageUrlSmall)) {
                return false;
            }
            if (this.isLocked != other.isLocked) {
                return false;
            }
            if (!this.start.equals(other.start)) {
                return false;
            }
            if (!this.state.equals(other.state)) {
                return false;
            }
            if (!this.status.equals(other.status)) {
                return false;
            }

            if (!this.userDisplayName.equals(other.userDisplayName)) {
                return false;
            }
            if (!this.username.equals(other.username)) {
                return false;
            }
            if (this.numTotalWatching != other.numTotalWatching) {
                return false;
            }
            return true;
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public String getUsername() {
        return username;
    }

    public int getNumTotalWatching() {
        return numTotalWatching;
    }

    public void setNumTotalWatching(int numTotalWatching) {
        this.numTotalWatching = numTotalWatching;
    }

    public String getStatus() {
        return status;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getImageUrlSmall() {
        return imageUrlSmall;
    }

    public String getState() {
        return state;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public Date getStart() {
        return start;
    }

    /**
     * Objects equal under equals share an id, so hashing on the id alone keeps the two consistent;
     * a null id throws NullPointerException.
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
