package com.quavitix.app.snagscope.api;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * Substitutes the empty access video for a failed request.
  */
public class AccessVideoErrorFallback implements Function {

    public AccessVideoErrorFallback(BroadcastStreamLoader loader) {}

    /**
     * Discards the error and yields the shared empty sentinel, which is recognised by identity.
     */
    @Override
    public Object apply(Object error) throws Exception {
        return Single.just(BroadcastStreamLoader.EMPTY_ACCESS_VIDEO);
    }
}
