/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.utils;

import com.google.gson.GsonBuilder;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.SourceParser;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class RpgcompilerKt {

    private RpgcompilerKt() {
    }

    /**
     * Parses the source, reporting each error to the configuration's callback (then failing), and
     * writes the compiled form to out when given: the JSON AST, or for BIN the checked source, which
     * the stand-in parses again when it loads the program.
     */
    public static CompilationUnit compile(InputStream src, OutputStream out, Format format, boolean muteSupport,
                                          List<RpgProgramFinder> programFinders, Configuration configuration) throws IOException {
        String source = new String(src.readAllBytes(), StandardCharsets.UTF_8);
        CompilationUnit compilationUnit = MainExecutionContext.INSTANCE.execute(configuration, new JavaSystemInterface(),
                context -> SourceParser.parse(source, "", configuration.getJarikoCallback().getOnError()::invoke));
        if (out != null) {
            out.write(format == Format.BIN ? source.getBytes(StandardCharsets.UTF_8)
                    : new GsonBuilder().setPrettyPrinting().create().toJson(compilationUnit).getBytes(StandardCharsets.UTF_8));
        }
        return compilationUnit;
    }

    /** Compiles inside the execution context already open on this thread, with its configuration. */
    public static CompilationUnit doCompilationAtRuntime(InputStream src, OutputStream out, Format format, boolean muteSupport) throws IOException {
        return compile(src, out, format, muteSupport, List.of(), MainExecutionContext.INSTANCE.getContext().getConfiguration());
    }
}
