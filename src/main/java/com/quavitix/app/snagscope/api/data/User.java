package com.quavitix.app.snagscope.api.data;

/**
 * A Periscope user, as the API reports it.
 */
public class User {

    private String username;

    public String getUsername() {
        return username;
    }
}
