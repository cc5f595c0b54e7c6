package com.quavitix.app.snagscope.api;

import app.playlist.ReplayDataRequest;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * Substitutes the empty access video for a failed request.
 */
public class PlaylistErrorFallback implements Function {

    public PlaylistErrorFallback(ReplayDataRequest loader) {}

    /**
     * Discards the error and yields the shared empty sentinel, which is compared by identity.
     */
    @Override
    public Object apply(Object a) throws Exception {
        return Single.just(BroadcastStreamLoader.EMPTY_ACCESS_VIDEO);
    }
}
