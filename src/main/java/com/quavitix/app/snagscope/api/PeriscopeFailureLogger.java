/*
 * Turns a stream error into false after passing the throwable and a fixed message to the loader's
 * onError. Subscribers therefore receive a Boolean instead of an error.
 */
package com.quavitix.app.snagscope.api;

import io.reactivex.functions.Function;

/**
 * Reports a failed Periscope request and yields false.
 */
public class PeriscopeFailureLogger implements Function {

    public final BroadcastStreamLoader loader;

    public PeriscopeFailureLogger(BroadcastStreamLoader loader) {
        this.loader = loader;
    }

    @Override
    public Object apply(Object o) throws Exception {
        Throwable error = (Throwable) o;
        loader.onError("Periscope request failed", error);
        return Boolean.FALSE;
    }
}
