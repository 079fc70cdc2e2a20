/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import java.io.InputStream;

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

        public Api loadApi(InputStream in, SourceProgram sourceProgram) {
            return new Api(SourceParser.parse(SourceParser.read(in), "API", errorEvent -> {
            }));
        }

        /** The descriptor source is an ordinary source; the stand-in's APIs load statically. */
        public ApiDescriptor loadApiDescriptor(InputStream in, SourceProgram sourceProgram) {
            SourceParser.parse(SourceParser.read(in), "API", errorEvent -> {
            });
            return new ApiDescriptor();
        }
    }
}
