/*
 * Mutable authentication state kept under a user's authInfo document. A new instance starts
 * ACTIVE, with zero failed attempts, null dates and an empty, modifiable list of external
 * identities. The auth manager fills it from the stored document, but it changes the counter and
 * the last login date in the database directly, not through these setters.
 */
package com.telbetix.kokos.auth.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The authentication state of a stored user: status, failed attempts, dates and the external
 * identities allowed to log in as the user.
 */
public class AuthInfo {
    /**
     * "ACTIVE" is also what createUser stores for a new user, because it copies this default.
     */
    private String status = "ACTIVE";
    private int failedAttempts;
    private Date lastAuthenticationDate;
    private Date passwordExpirationDate;
    private List<ExternalAuthInfo> externalAuths = new ArrayList<>();

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getFailedAttempts() { return failedAttempts; }
    public void setFailedAttempts(int failedAttempts) { this.failedAttempts = failedAttempts; }
    public Date getLastAuthenticationDate() { return lastAuthenticationDate; }
    public void setLastAuthenticationDate(Date lastAuthenticationDate) { this.lastAuthenticationDate = lastAuthenticationDate; }
    public Date getPasswordExpirationDate() { return passwordExpirationDate; }
    public void setPasswordExpirationDate(Date passwordExpirationDate) { this.passwordExpirationDate = passwordExpirationDate; }
    public List<ExternalAuthInfo> getExternalAuths() { return externalAuths; }
    public void setExternalAuths(List<ExternalAuthInfo> externalAuths) { this.externalAuths = externalAuths; }
}
