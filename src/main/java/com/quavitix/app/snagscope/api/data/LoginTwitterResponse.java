package com.quavitix.app.snagscope.api.data;

/**
 * loginTwitter's answer: the session cookie and the Periscope user it belongs to.
 */
public class LoginTwitterResponse {

    private String cookie;
    private User user;

    public String getCookie() {
        return cookie;
    }

    public User getUser() {
        return user;
    }
}
