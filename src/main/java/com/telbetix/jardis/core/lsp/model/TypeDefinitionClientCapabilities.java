/*
 * Holds two boolean flags for type definition support, both false until set, with plain getter and
 * setter pairs. A key absent from the JSON leaves its flag false, the same as an explicit false.
 */
package com.telbetix.jardis.core.lsp.model;

public class TypeDefinitionClientCapabilities {
        private boolean dynamicRegistration;
        private boolean linkSupport;

        public boolean isDynamicRegistration() {
            return dynamicRegistration;
        }

        public void setDynamicRegistration(final boolean dynamicRegistration) {
            this.dynamicRegistration = dynamicRegistration;
        }

        public boolean isLinkSupport() {
            return linkSupport;
        }

        public void setLinkSupport(final boolean linkSupport) {
            this.linkSupport = linkSupport;
        }
    }
