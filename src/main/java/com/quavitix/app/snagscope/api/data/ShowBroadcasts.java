/*
 * Gson model of a JSON object whose keys are broadcast ids, read into a map from each id to its
 * Broadcast.
 */
package com.quavitix.app.snagscope.api.data;

import java.util.Map;

/**
 * broadcasts/show.json's answer: each broadcast under its id.
 */
public class ShowBroadcasts {

    private Map<String, Broadcast> broadcasts;

    public Map<String, Broadcast> getBroadcasts() {
        return broadcasts;
    }

    public void setBroadcasts(Map<String, Broadcast> broadcasts) {
        this.broadcasts = broadcasts;
    }
}
