/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.SourceParser;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** A program interpreted from its RPG source. */
public class RpgProgram implements Program {
    public static final Companion Companion = new Companion();
    private final CompilationUnit cu;
    private final String name;

    public RpgProgram(CompilationUnit cu, String name) {
        this.cu = cu;
        this.name = name;
    }

    public CompilationUnit getCu() {
        return cu;
    }

    @Override
    public List<ProgramParam> params() {
        return new ArrayList<>();
    }

    @Override
    public List<Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> params) {
        JarikoCallback callback = MainExecutionContext.INSTANCE.isCreated()
                ? MainExecutionContext.INSTANCE.getContext().getConfiguration().getJarikoCallback()
                : new JarikoCallback();
        new InterpreterCore(systemInterface).execute(name, cu, callback);
        return new ArrayList<>(params.values());
    }

    public static final class Companion {

        private Companion() {
        }

        public RpgProgram fromInputStream(InputStream in, String name, SourceProgram sourceProgram) throws IOException {
            String source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JarikoCallback callback = MainExecutionContext.INSTANCE.isCreated()
                    ? MainExecutionContext.INSTANCE.getContext().getConfiguration().getJarikoCallback()
                    : new JarikoCallback();
            return new RpgProgram(SourceParser.parse(source, name, callback.getOnError()::invoke), name);
        }
    }
}
