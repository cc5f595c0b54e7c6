package com.quavitix.app.snagscope.api.data;

/**
 * Request body that carries the session cookie.
 */
public class Session {

    private String cookie;

    public Session(String cookie) {
        this.cookie = cookie;
    }
}
