/*
 * Pairs one IdentityProviders constant with that provider's user id; the auth manager builds these
 * from the externalAuths subdocuments by enum name.
 */
package com.telbetix.kokos.auth.model;

/**
 * A user id of an external identity provider that may log in as a dispatcher user.
 */
public class ExternalAuthInfo {

    public enum IdentityProviders {
        AS400("IBM i user profile");

        private final String description;

        IdentityProviders(String description) {
            this.description = description;
        }

        /**
         * Returns the description of the constant passed in, not of the constant it is called on.
         */
        public String getDescription(IdentityProviders id) {
            return id.description;
        }
    }

    private IdentityProviders identityProvider;
    private String userId;

    public IdentityProviders getIdentityProvider() { return identityProvider; }
    public void setIdentityProvider(IdentityProviders identityProvider) { this.identityProvider = identityProvider; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
}
