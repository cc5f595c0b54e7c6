package com.quavitix.app.snagscope.api;

import app.playlist.ReplayDataRequest;

import u5.c_2;

/**
 * Reports a failed Periscope request and yields false.
 */
public class LoaderFailureLogger implements c_2 {

    public final ReplayDataRequest loader;

    public LoaderFailureLogger(ReplayDataRequest loader) {
        this.loader = loader;
    }

    /**
     * Reports the error to the replay request with the same message as PeriscopeFailureLogger,
     * then yields false. The argument must be a Throwable.
     */
    @Override
    public Object apply(Object o) throws Exception {
        Throwable error = (Throwable) o;
        loader.reportError("Periscope request failed", error);
        return Boolean.FALSE;
    }
}
