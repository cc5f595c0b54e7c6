/*
 * Holds an access response: cookies, a type, a session and three stream URLs. Every field has a
 * getter, and all but cookies have a setter.
 */
package com.quavitix.app.snagscope.api.data;

import java.util.List;

public class AccessPublic {

    /**
     * With no setter, this list stays null unless filled by reflection.
     */
    private List<Cookie> cookies;
    private String type;
    private String session;
    private String replayUrl;
    private String hlsUrl;
    private String httpsHlsUrl;

    public List<Cookie> getCookies() {
        return cookies;
    }

    public String getType() {
        return type;
    }

    public String getSession() {
        return session;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public String getHttpsHlsUrl() {
        return httpsHlsUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setReplayUrl(String replayUrl) {
        this.replayUrl = replayUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }

    public void setHttpsHlsUrl(String httpsHlsUrl) {
        this.httpsHlsUrl = httpsHlsUrl;
    }
}
