/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import java.util.Arrays;
import java.util.NoSuchElementException;

public enum SourceProgram {
    RPGLE("rpgle", true), SQLRPGLE("sqlrpgle", true), BINARY("bin", false);

    public static final Companion Companion = new Companion();
    private final String extension;
    private final boolean sourceType;

    SourceProgram(String extension, boolean sourceType) {
        this.extension = extension;
        this.sourceType = sourceType;
    }

    /** Whether files of this kind are sources to compile. */
    public boolean getSourceType() {
        return sourceType;
    }

    public static final class Companion {

        private Companion() {
        }

        public SourceProgram getByExtension(String extension) {
            return Arrays.stream(values()).filter(program -> program.extension.equalsIgnoreCase(extension)).findFirst()
                    .orElseThrow(() -> new NoSuchElementException("No source program for ." + extension));
        }
    }
}
