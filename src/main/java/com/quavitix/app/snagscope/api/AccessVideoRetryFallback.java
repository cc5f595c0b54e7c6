package com.quavitix.app.snagscope.api;

import r5.h_2;
import u5.c_2;

/**
 * Substitutes the empty access video for a failed request.
  */
public class AccessVideoRetryFallback implements c_2 {

    public AccessVideoRetryFallback(BroadcastStreamLoader loader) {}

    /**
     * Discards its argument and yields the shared empty sentinel, which is recognised by identity.
     */
    @Override
    public Object apply(Object a) throws Exception {
        return h_2.c(BroadcastStreamLoader.EMPTY_ACCESS_VIDEO);
    }
}
