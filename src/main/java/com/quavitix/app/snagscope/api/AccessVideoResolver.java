/*
 * Combines two access video answers for a replay request. When both are the shared empty
 * placeholder, it reports an error and yields false. Otherwise it stores the first real answer on
 * the request, fills in a missing stream type, and signals the request as loaded.
 */
package com.quavitix.app.snagscope.api;

import com.quavitix.app.snagscope.api.data.AccessVideoPublic;

import app.playlist.ReplayDataRequest;

import io.reactivex.functions.BiFunction;

/**
 * Picks the available access video response and completes the replay request.
 */
public class AccessVideoResolver implements BiFunction {

    public final ReplayDataRequest loader;

    public AccessVideoResolver(ReplayDataRequest loader) {
        this.loader = loader;
    }

    @Override
    public Boolean apply(Object a, Object b) {
        AccessVideoPublic avPublic = (AccessVideoPublic) a;
        AccessVideoPublic avPublicFallback = (AccessVideoPublic) b;
        AccessVideoPublic empty = BroadcastStreamLoader.EMPTY_ACCESS_VIDEO;
        // Comparing with == works because every fallback hands back the single EMPTY_ACCESS_VIDEO
        // instance rather than an equal copy.
        if (avPublic == empty && avPublicFallback == empty) {
            loader.reportError("Insufficient Periscope response", null);
            return false;
        } else {
            loader.accessVideo = avPublic != empty ? avPublic : avPublicFallback;
            // A missing replay url gives "StreamTypeWeb", which isLive treats as live.
            if (loader.accessVideo.getType() == null || loader.accessVideo.getType().isEmpty()) {
                loader.accessVideo.setType(loader.accessVideo.getReplayUrl() == null ?
                        "StreamTypeWeb" : "StreamTypeReplay");
            }
            loader.onLoaded();
            return true;
        }
    }
}
