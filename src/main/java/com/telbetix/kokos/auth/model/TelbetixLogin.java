/*
 * Plain request holder. The auth manager's login reads only the user id and password: it looks the
 * user up by the id and refuses a null password before hashing. That method does not read the app,
 * env key, device or locale.
 */
package com.telbetix.kokos.auth.model;

/**
 * A login request: credentials, the app logged into, its env key, device and locale.
 */
public class TelbetixLogin {
    private String userId;
    private String password;
    private String app;
    private String envKey;
    private String device;
    private String locale;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public String getEnvKey() { return envKey; }
    public void setEnvKey(String envKey) { this.envKey = envKey; }
    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }
    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }
}
