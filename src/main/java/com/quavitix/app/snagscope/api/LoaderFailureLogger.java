/*
 * Turns a stream error into false after passing the throwable and a fixed message to the replay
 * request's reportError. Subscribers therefore receive a Boolean instead of an error.
 */
package com.quavitix.app.snagscope.api;

import app.playlist.ReplayDataRequest;

import io.reactivex.functions.Function;

/**
 * Reports a failed Periscope request and yields false.
 */
public class LoaderFailureLogger implements Function {

    public final ReplayDataRequest loader;

    public LoaderFailureLogger(ReplayDataRequest loader) {
        this.loader = loader;
    }

    @Override
    public Object apply(Object o) throws Exception {
        Throwable error = (Throwable) o;
        loader.reportError("Periscope request failed", error);
        return Boolean.FALSE;
    }
}
