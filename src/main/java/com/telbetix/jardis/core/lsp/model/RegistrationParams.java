/*
 * Groups the registrations that are sent together in one client/registerCapability request.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

/**
 * Params of client/registerCapability.
 */
public class RegistrationParams {
    private List<Registration> registrations;

    public void setRegistrations(List<Registration> registrations) {
        this.registrations = registrations;
    }
}
