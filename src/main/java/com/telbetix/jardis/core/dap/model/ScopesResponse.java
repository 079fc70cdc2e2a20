/*
 * Response to the scopes request. The constructor creates an empty Body, so setScopes can be
 * called on getBody() right away without a null check.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.List;

/**
 * Response to the scopes request.
 */
public class ScopesResponse extends Response<ScopesResponse.Body> {

    public ScopesResponse() {
        this.body = new Body();
    }

    public static class Body {
        private List<Scope> scopes;

        public void setScopes(List<Scope> scopes) {
            this.scopes = scopes;
        }
    }
}
