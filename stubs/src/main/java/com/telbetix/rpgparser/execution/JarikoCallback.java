/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/** The hooks the interpreter calls while it runs a program; each does nothing until set. */
public class JarikoCallback {
    private Function1<InterpreterCore, Unit> onInterpreterCreation = core -> Unit.INSTANCE;
    private Function2<String, ISymbolTable, Unit> onEnterPgm = (name, symbolTable) -> Unit.INSTANCE;
    private Function3<String, ISymbolTable, Throwable, Unit> onExitPgm = (name, symbolTable, error) -> Unit.INSTANCE;
    private Function3<String, List<?>, ISymbolTable, Unit> onEnterFunction = (name, params, symbolTable) -> Unit.INSTANCE;
    private Function2<String, Value, Unit> onExitFunction = (name, returnValue) -> Unit.INSTANCE;
    private Function1<CopyId, Unit> onEnterCopy = copyId -> Unit.INSTANCE;
    private Function1<CopyId, Unit> onExitCopy = copyId -> Unit.INSTANCE;
    private Function2<Integer, SourceReference, Unit> onEnterStatement = (line, sourceReference) -> Unit.INSTANCE;
    private Function1<ErrorEvent, Unit> onError = errorEvent -> Unit.INSTANCE;

    public Function1<InterpreterCore, Unit> getOnInterpreterCreation() {
        return onInterpreterCreation;
    }

    public void setOnInterpreterCreation(Function1<InterpreterCore, Unit> onInterpreterCreation) {
        this.onInterpreterCreation = onInterpreterCreation;
    }

    public Function2<String, ISymbolTable, Unit> getOnEnterPgm() {
        return onEnterPgm;
    }

    public void setOnEnterPgm(Function2<String, ISymbolTable, Unit> onEnterPgm) {
        this.onEnterPgm = onEnterPgm;
    }

    public Function3<String, ISymbolTable, Throwable, Unit> getOnExitPgm() {
        return onExitPgm;
    }

    public void setOnExitPgm(Function3<String, ISymbolTable, Throwable, Unit> onExitPgm) {
        this.onExitPgm = onExitPgm;
    }

    public void setOnEnterFunction(Function3<String, List<?>, ISymbolTable, Unit> onEnterFunction) {
        this.onEnterFunction = onEnterFunction;
    }

    public void setOnExitFunction(Function2<String, Value, Unit> onExitFunction) {
        this.onExitFunction = onExitFunction;
    }

    public void setOnEnterCopy(Function1<CopyId, Unit> onEnterCopy) {
        this.onEnterCopy = onEnterCopy;
    }

    public void setOnExitCopy(Function1<CopyId, Unit> onExitCopy) {
        this.onExitCopy = onExitCopy;
    }

    public Function2<Integer, SourceReference, Unit> getOnEnterStatement() {
        return onEnterStatement;
    }

    public void setOnEnterStatement(Function2<Integer, SourceReference, Unit> onEnterStatement) {
        this.onEnterStatement = onEnterStatement;
    }

    public Function1<ErrorEvent, Unit> getOnError() {
        return onError;
    }

    public void setOnError(Function1<ErrorEvent, Unit> onError) {
        this.onError = onError;
    }
}
