/*
 * Holds a single list of Unregistration entries under the field name unregisterations. The setter
 * stores the caller's list itself, not a copy.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class UnregistrationParams {

    private List<Unregistration> unregisterations;

    public List<Unregistration> getUnregisterations() {
        return unregisterations;
    }

    public void setUnregisterations(final List<Unregistration> unregisterations) {
        this.unregisterations = unregisterations;
    }

}
