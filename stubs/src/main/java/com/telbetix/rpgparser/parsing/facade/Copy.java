/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.facade;

import com.telbetix.rpgparser.parsing.ast.SourceParser;

import java.io.InputStream;

/** The source of a copy member. */
public class Copy {
    public static final Companion Companion = new Companion();
    private final String source;

    private Copy(String source) {
        this.source = source;
    }

    public static final class Companion {

        private Companion() {
        }

        public Copy fromInputStream(InputStream in) {
            return new Copy(SourceParser.read(in));
        }
    }
}
