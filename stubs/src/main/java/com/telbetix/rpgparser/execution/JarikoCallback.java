/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import com.telbetix.dspfparser.linesclassifier.DSPFRecord;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.interpreter.JarikoTrace;
import com.telbetix.rpgparser.interpreter.OnExfmtResponse;
import com.telbetix.rpgparser.interpreter.RpgTrace;
import com.telbetix.rpgparser.interpreter.RuntimeInterpreterSnapshot;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.utils.Format;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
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
    private Function1<ErrorEvent, Unit> onCallPgmError = errorEvent -> Unit.INSTANCE;
    private Function2<String, String, Unit> logInfo = (channel, message) -> Unit.INSTANCE;
    private Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt = (record, snapshot) -> null;
    private Function1<JarikoTrace, Boolean> acceptJarikoTrace = trace -> true;
    private Function1<JarikoTrace, Unit> startJarikoTrace = trace -> Unit.INSTANCE;
    private Function0<Unit> finishJarikoTrace = () -> Unit.INSTANCE;
    private Function1<RpgTrace, Unit> startRpgTrace = trace -> Unit.INSTANCE;
    private Function1<RpgTrace, Unit> finishRpgTrace = trace -> Unit.INSTANCE;
    private Function3<Throwable, CompilationUnit, Format, Unit> onCompilationUnitEncodingError = (error, cu, format) -> Unit.INSTANCE;
    private Function2<CopyId, String, String> beforeCopyInclusion = (copyId, source) -> source;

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

    /** Called when a program called by another fails, before the error reaches the caller. */
    public Function1<ErrorEvent, Unit> getOnCallPgmError() {
        return onCallPgmError;
    }

    public void setOnCallPgmError(Function1<ErrorEvent, Unit> onCallPgmError) {
        this.onCallPgmError = onCallPgmError;
    }

    /** Log lines of the interpreter, by channel. */
    public Function2<String, String, Unit> getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(Function2<String, String, Unit> logInfo) {
        this.logInfo = logInfo;
    }

    public void setOnExfmt(Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt) {
        this.onExfmt = onExfmt;
    }

    public void setAcceptJarikoTrace(Function1<JarikoTrace, Boolean> acceptJarikoTrace) {
        this.acceptJarikoTrace = acceptJarikoTrace;
    }

    public void setStartJarikoTrace(Function1<JarikoTrace, Unit> startJarikoTrace) {
        this.startJarikoTrace = startJarikoTrace;
    }

    public void setFinishJarikoTrace(Function0<Unit> finishJarikoTrace) {
        this.finishJarikoTrace = finishJarikoTrace;
    }

    public void setStartRpgTrace(Function1<RpgTrace, Unit> startRpgTrace) {
        this.startRpgTrace = startRpgTrace;
    }

    public void setFinishRpgTrace(Function1<RpgTrace, Unit> finishRpgTrace) {
        this.finishRpgTrace = finishRpgTrace;
    }

    public void setOnCompilationUnitEncodingError(Function3<Throwable, CompilationUnit, Format, Unit> onCompilationUnitEncodingError) {
        this.onCompilationUnitEncodingError = onCompilationUnitEncodingError;
    }

    /** Called with each copy member a source includes; answers the text to include. */
    public Function2<CopyId, String, String> getBeforeCopyInclusion() {
        return beforeCopyInclusion;
    }

    public void setBeforeCopyInclusion(Function2<CopyId, String, String> beforeCopyInclusion) {
        this.beforeCopyInclusion = beforeCopyInclusion;
    }
}
