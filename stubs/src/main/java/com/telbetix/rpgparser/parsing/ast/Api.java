/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A source whose procedures other programs can call. */
public class Api {
    public static final Companion Companion = new Companion();
    private final CompilationUnit compilationUnit;

    private Api(CompilationUnit compilationUnit) {
        this.compilationUnit = compilationUnit;
    }

    public static final class Companion {

        private Companion() {
        }

        public Api loadApi(InputStream in, SourceProgram sourceProgram) throws IOException {
            return new Api(SourceParser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), "API", errorEvent -> {
            }));
        }
    }
}
