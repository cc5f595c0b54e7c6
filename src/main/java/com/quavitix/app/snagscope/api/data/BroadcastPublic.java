/*
 * Gson model of a public broadcast lookup: the broadcast and its user map by field name, and the
 * watcher count comes from the n_watching key.
 */
package com.quavitix.app.snagscope.api.data;

import com.google.gson.annotations.SerializedName;

/**
 * getBroadcastPublic's answer: the broadcast, its user and how many watch it now.
 */
public class BroadcastPublic {

    private Broadcast broadcast;
    private User user;
    /**
     * When the n_watching key is missing, numWatching keeps its default of 0.
     */
    @SerializedName("n_watching")
    private int numWatching;

    public Broadcast getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(Broadcast broadcast) {
        this.broadcast = broadcast;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getNumWatching() {
        return numWatching;
    }

    public void setNumWatching(int numWatching) {
        this.numWatching = numWatching;
    }
}
