/*
 * Collects seven login strings: bundle, user and vendor ids, phone number, user name, session key
 * and session secret. The class offers setters only, and nothing in it reads the fields back.
 */
package com.quavitix.app.snagscope.api.data;

public class LoginTwitter {
    private String bundleId;
    private String userId;
    private String vendorId;
    private String phoneNumber;
    private String userName;
    private String sessionKey;
    private String sessionSecret;

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setSessionSecret(String sessionSecret) {
        this.sessionSecret = sessionSecret;
    }
}
