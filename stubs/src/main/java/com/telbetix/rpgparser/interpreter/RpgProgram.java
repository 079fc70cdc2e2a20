/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.ErrorEventSource;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.SourceParser;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A program interpreted from its RPG source. */
public class RpgProgram implements Program {
    public static final Companion Companion = new Companion();
    private final CompilationUnit cu;
    private final String name;
    private InterpreterCore interpreterCore;

    public RpgProgram(CompilationUnit cu, String name) {
        this.cu = cu;
        this.name = name;
    }

    public RpgProgram(CompilationUnit cu, String name, Function1<? super RpgProgram, Unit> onCreation) {
        this(cu, name);
        onCreation.invoke(this);
    }

    /** The interpreter running this program, while it runs. */
    public InterpreterCore getIntepreterCore() {
        return interpreterCore;
    }

    public CompilationUnit getCu() {
        return cu;
    }

    @Override
    public List<ProgramParam> params() {
        List<ProgramParam> params = new ArrayList<>();
        cu.getEntryParams().forEach(param -> params.add(new ProgramParam(param, cu.getDataDefinition(param, () -> null).getType())));
        return params;
    }

    @Override
    public List<Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> params) {
        JarikoCallback callback = MainExecutionContext.INSTANCE.isCreated()
                ? MainExecutionContext.INSTANCE.getContext().getConfiguration().getJarikoCallback()
                : new JarikoCallback();
        Stack<RpgProgram> stack = MainExecutionContext.INSTANCE.getProgramStack();
        stack.push(this);
        interpreterCore = new InterpreterCore(systemInterface);
        try {
            interpreterCore.execute(name, cu, callback, params);
        } catch (RuntimeException e) {
            if (stack.size() > 1) {
                callback.getOnCallPgmError().invoke(new ErrorEvent(e, ErrorEventSource.Interpreter, 0, new SourceReference(SourceReferenceType.Program, name, 1)));
            }
            throw e;
        } finally {
            stack.pop();
        }
        return new ArrayList<>(params.values());
    }

    public static final class Companion {

        private Companion() {
        }

        public RpgProgram fromInputStream(InputStream in, String name, SourceProgram sourceProgram) {
            String source = SourceParser.read(in);
            JarikoCallback callback = MainExecutionContext.INSTANCE.isCreated()
                    ? MainExecutionContext.INSTANCE.getContext().getConfiguration().getJarikoCallback()
                    : new JarikoCallback();
            return new RpgProgram(SourceParser.parse(source, name, callback.getOnError()::invoke), name);
        }
    }
}
