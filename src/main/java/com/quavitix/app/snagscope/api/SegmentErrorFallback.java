package com.quavitix.app.snagscope.api;

import app.playlist.ReplayDataRequest;

import r5.h_2;
import u5.c_2;

/**
 * Substitutes the empty access video for a failed request.
 */
public class SegmentErrorFallback implements c_2 {

    public SegmentErrorFallback(ReplayDataRequest loader) {}

    /**
     * Discards the error and yields the shared empty sentinel, which is compared by identity.
     */
    @Override
    public Object apply(Object a) throws Exception {
        return h_2.c(BroadcastStreamLoader.EMPTY_ACCESS_VIDEO);
    }
}
