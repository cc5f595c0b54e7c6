package com.quavitix.app.snagscope.api;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * Substitutes the empty access video for a failed request.
  */
public class AccessVideoRetryFallback implements Function {

    public AccessVideoRetryFallback(BroadcastStreamLoader loader) {}

    /**
     * Discards its argument and yields the shared empty sentinel, which is recognised by identity.
     */
    @Override
    public Object apply(Object a) throws Exception {
        return Single.just(BroadcastStreamLoader.EMPTY_ACCESS_VIDEO);
    }
}
