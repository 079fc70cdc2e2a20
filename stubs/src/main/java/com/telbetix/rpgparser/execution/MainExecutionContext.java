/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.SystemInterface;

import com.telbetix.rpgparser.interpreter.RpgProgram;

import java.util.Stack;

import kotlin.jvm.functions.Function1;

/** Holds the execution context of the calling thread while a program is loaded or run. */
public final class MainExecutionContext {
    public static final MainExecutionContext INSTANCE = new MainExecutionContext();
    private final ThreadLocal<Context> context = new ThreadLocal<>();
    private final ThreadLocal<Stack<RpgProgram>> programStack = ThreadLocal.withInitial(Stack::new);

    private MainExecutionContext() {
    }

    public boolean isCreated() {
        return context.get() != null;
    }

    public Context getContext() {
        return context.get();
    }

    /** The RPG programs running on this thread, the current one last. */
    public Stack<RpgProgram> getProgramStack() {
        return programStack.get();
    }

    public String getExecutionProgramName() {
        return context.get().getExecutionProgramName();
    }

    /** Runs the function inside a context; a context already open on this thread is reused. */
    public <T> T execute(Configuration configuration, SystemInterface systemInterface, Function1<Context, T> function) {
        if (isCreated()) {
            return function.invoke(context.get());
        }
        context.set(new Context(configuration));
        try {
            return function.invoke(context.get());
        } finally {
            context.remove();
        }
    }
}
