/*
 * Adds the Broadcast the access data refers to, with one getter and setter.
 */
package com.quavitix.app.snagscope.api.data;

public class AccessVideoPublic extends AccessPublic {
    private Broadcast broadcast;

    public Broadcast getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(Broadcast broadcast) {
        this.broadcast = broadcast;
    }
}
