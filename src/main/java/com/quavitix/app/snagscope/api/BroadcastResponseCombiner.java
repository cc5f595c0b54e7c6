/*
 * Merges two access video answers into a BroadcastStreamLoader. If both are the empty placeholder,
 * it falls back to loadBroadcast for the same id, which queries the public endpoints. Otherwise it
 * builds a fresh broadcast record from the chosen answer, sets the loader's access video and calls
 * onStreamReady. It yields true on both paths.
 */
package com.quavitix.app.snagscope.api;

import com.quavitix.app.snagscope.api.data.AccessVideoPublic;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;

import io.reactivex.functions.BiFunction;

/**
 * Handles the combination of retrieved broadcast information.
 */
public class BroadcastResponseCombiner implements BiFunction {

    public final BroadcastStreamLoader loader;
    public final String broadcastId;

    public BroadcastResponseCombiner(BroadcastStreamLoader loader, String broadcastId) {
        this.loader = loader;
        this.broadcastId = broadcastId;
    }

    @Override
    public Boolean apply(Object a, Object b) {
        AccessVideoPublic avPublic = (AccessVideoPublic) a;
        AccessVideoPublic avPublicFallback = (AccessVideoPublic) b;
        AccessVideoPublic empty = BroadcastStreamLoader.EMPTY_ACCESS_VIDEO;
        if (avPublic == empty && avPublicFallback == empty) {
            loader.loadBroadcast(broadcastId);
            return true;
        } else {
            loader.broadcast = new BroadcastPublic();
            // When both answers are real, the second one wins here, unlike in AccessVideoResolver.
            if (avPublicFallback != empty) {
                loader.broadcast.setBroadcast(avPublicFallback.getBroadcast());
                loader.accessVideo = avPublicFallback;
            } else {
                loader.broadcast.setBroadcast(avPublic.getBroadcast());
                loader.accessVideo = avPublic;
            }
            // A null or empty type is derived from the replay url: null gives "StreamTypeWeb",
            // anything else "StreamTypeReplay".
            if (loader.accessVideo.getType() == null || loader.accessVideo.getType().isEmpty()) {
                loader.accessVideo.setType(loader.accessVideo.getReplayUrl() == null ?
                        "StreamTypeWeb" : "StreamTypeReplay");
            }
            loader.onStreamReady();
            return true;
        }
    }
}
