/*
 * Carries a DSL's type, name, library location and content stream.
 */
package com.telbetix.kokos.sdk.model;

import java.io.InputStream;
import java.net.URI;

public record Source(SourceType type, String dslName, URI library, InputStream content) {

    public enum SourceType {
        JASRC, QILEGEN, DSPF,
        RELOAD_METADATA,
        COBOL,
        SCP_SCH, SCP_SET, SCP_CLO, SCP_LAY, SCP_K21, SCP_277, ENTITIES;

        /**
         * Unknown names return null instead of throwing; a null argument still throws
         * NullPointerException.
         */
        public static SourceType get(String type) {
            try {
                return valueOf(type);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

    }
}
