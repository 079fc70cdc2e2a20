package com.telbetix.kokos.auth.model;

/**
 * A deferred login: the session and the one-time password that redeems its tokens.
 */
public class DeferredLoginDto {
    /**
     * The session whose tokens the otp redeems. All three fields start as null.
     */
    private String sessionId;
    private String otp;
    private String appId;

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getOtp() { return otp; }
    public void setOtp(String otp) { this.otp = otp; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
}
