/*
 * Runs an RPG program under the Jariko interpreter as a debuggee and mirrors its execution as a
 * stack of DebuggingSource entries. The constructor registers interpreter callbacks that push and
 * pop programs, functions and copy members as execution enters and leaves them. Each statement is
 * forwarded, with the current top of that stack, to the StatementConsumer given through
 * onStatement. run executes the prepared CommandLineProgram, while getStackFrames rebuilds frames
 * and the variable map from the stack on demand. Interpreter errors are collected during execution
 * and sent to the client as stderr output events, grouped when there are several, before onEnd is
 * invoked.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.core.dap.handler.Context;
import com.telbetix.jardis.core.dap.model.Category;
import com.telbetix.jardis.core.dap.model.Group;
import com.telbetix.jardis.core.dap.model.OutputEvent;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.core.dap.model.StackFrame;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyInProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingFunction;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.jardis.jariko.dap.model.JarikoVariable;
import com.telbetix.jardis.jariko.dap.model.StatementConsumer;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoDebuggee implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoDebuggee.class);
    private final Context context;
    private final JarikoDebugeeContext jarikoDebugeeContext;
    private final DebuggingSourcesMgr debuggingSourcesMgr;
    /**
     * Invoked after a successful run and also from handleJarikoError, including when setup in the
     * constructor fails.
     */
    private final Runnable onEnd;
    private CommandLineProgram commandLineProgram;
    // stack of the sources during the debugging session
    private final Stack<DebuggingSource> sourcesStack = new Stack<>();
    /**
     * Set only when the constructor's setup throws; failures during run are reported but leave
     * this false.
     */
    private boolean inError;
    // list of the error events collected during the debugging session
    final List<ErrorEvent> errorEvents = new ArrayList<>();
    private StatementConsumer onStatement;
    // Map with the relation between a variableReference and the list of variables
    private final Map<Integer, List<JarikoVariable>> variables = new HashMap<>();

    /**
     * Holds the interpreter most recently announced by the creation callback, so programs and
     * functions entered later can be given it.
     */
    private final AtomicReference<InterpreterCore> interpreterCoreReference = new AtomicReference<>();

    JarikoDebuggee(String programName, Context context, JardisSession jardisSession, JarikoDebugeeContext jarikoDebugeeContext, Runnable onEnd) {
        this.context = context;
        this.jarikoDebugeeContext = jarikoDebugeeContext;
        JavaSystemInterface javaSystemInterface = jarikoDebugeeContext.getJavaSystemInterface();
        debuggingSourcesMgr = JarikoUtils.createDebuggingSrcMgr(context, jarikoDebugeeContext, jardisSession);
        this.onEnd = onEnd;
        Configuration configuration = jarikoDebugeeContext.getConfiguration();
        JarikoCallback jarikoCallback = new JarikoCallback();
        configuration.setJarikoCallback(jarikoCallback);
        jarikoCallback.setOnInterpreterCreation(interpreterCore -> {
            interpreterCoreReference.set(interpreterCore);
            return Unit.INSTANCE;
        });
        // Every entered program is pushed, but only a DebuggingProgram receives the symbol table
        // and the interpreter.
        jarikoCallback.setOnEnterPgm((program, symbolTable) -> {
            DebuggingSource debuggingSource = getDebuggingSource(program);
            sourcesStack.push(debuggingSource);
            if (debuggingSource instanceof DebuggingProgram) {
                ((DebuggingProgram) debuggingSource).setSymbolTable(symbolTable);
                debuggingSource.setInterpreterCore(interpreterCoreReference.get());
            }
            return Unit.INSTANCE;
        });
        // Pops whatever is on top, relying on every exit being paired with a matching enter
        // callback.
        jarikoCallback.setOnExitPgm((program, symbolTable, error) -> {
            sourcesStack.pop();
            return Unit.INSTANCE;
        });
        jarikoCallback.setOnEnterFunction((functionName, params, symbolTable) -> {
            // The function is looked up under the enclosing program's name. A copy on top of the
            // stack resolves to its parent program; any other non-program top is cast to
            // DebuggingFunction.
            String lastProgramName = (sourcesStack.peek() instanceof DebuggingProgram) ? sourcesStack.peek().getName()
                    : (sourcesStack.peek() instanceof DebuggingCopyInProgram) ? ((DebuggingCopyInProgram) sourcesStack.peek()).getParentProgram().getName()
                    : ((DebuggingFunction) sourcesStack.peek()).getProgram().getName();
            // The lookup result is cast to DebuggingFunction unconditionally, so the manager must
            // return a function source for a program and function name.
            DebuggingSource debuggingSource = getDebuggingSource(lastProgramName, functionName, symbolTable);
            ((DebuggingFunction) debuggingSource).setInterpreterCore(interpreterCoreReference.get());
            sourcesStack.push(debuggingSource);
            return Unit.INSTANCE;
        });
        jarikoCallback.setOnExitFunction((functionName, returnValue) -> {
            sourcesStack.pop();
            return Unit.INSTANCE;
        });
        // A copy is resolved against the enclosing program, including when the top is itself a
        // copy, so nested copies still use the parent program's onEnterCopy.
        jarikoCallback.setOnEnterCopy((copyId) -> {
            LOGGER.debug("enter copyId: {}", copyId);
            DebuggingSource debuggingSource = sourcesStack.peek();
            DebuggingProgram debuggingProgram = null;
            if (debuggingSource instanceof DebuggingProgram) {
                debuggingProgram = (DebuggingProgram) debuggingSource;
            } else if (debuggingSource instanceof DebuggingCopyInProgram) {
                debuggingProgram = ((DebuggingCopyInProgram) debuggingSource).getParentProgram();
            } else {
                // keeps the stack balanced with the pop on copy exit
                sourcesStack.push(debuggingSource);
            }
            if (debuggingProgram != null) {
                sourcesStack.push(debuggingProgram.onEnterCopy(copyId));
            }
            return Unit.INSTANCE;
        });
        // Pops the entry pushed by the enter-copy callback in either of its branches.
        jarikoCallback.setOnExitCopy((copyId) -> {
            LOGGER.debug("exit copyId: {}", copyId);
            sourcesStack.pop();
            return null;
        });


        // Each statement is passed to the consumer with a copy of its source reference whose last
        // argument is null. Because onStatement is called without a check, it must be set before
        // run.
        jarikoCallback.setOnEnterStatement((lineNumber, sourceReference) -> {
            SourceReference mySourceRef = sourceReference.copy(sourceReference.getSourceReferenceType(), sourceReference.getSourceId(),
                    sourceReference.getRelativeLine(), null);
            onStatement.accept(sourcesStack.peek(), mySourceRef);
            return Unit.INSTANCE;
        });

        // Errors are only accumulated here; they reach the client later through handleJarikoError.
        jarikoCallback.setOnError((errorEvent) -> {
            LOGGER.error("errorEvent: {}", errorEvent);
            errorEvents.add(errorEvent);
            return Unit.INSTANCE;
        });

        // Display output goes both to the client console, with a CRLF appended, and to the JVM's
        // standard output.
        javaSystemInterface.setOnDisplay((message, printStream) -> {
            LOGGER.debug("Display message {}", message);
            sendLog(message + "\r\n", Category.console);
            System.out.println(message);
            return Unit.INSTANCE;
        });

        try {
            // The program is prepared here so that run only has to execute it.
            commandLineProgram = jarikoDebugeeContext.createCommandLineProgram(programName);
            Runnable run = () -> debuggingSourcesMgr.getDebuggingSource(programName);

            // If a main execution context already exists, the program's debugging source is loaded
            // inside it directly. Otherwise a new context is started with this configuration, and
            // the program name is set in it before loading.
            if (MainExecutionContext.INSTANCE.isCreated()) {
                run.run();
            } else {
                MainExecutionContext.INSTANCE.execute(configuration, javaSystemInterface, executionContext -> {
                    // this force the execution context to know the name of the program under test
                    executionContext.setExecutionProgramName(programName);
                    run.run();
                    return Unit.INSTANCE;
                });
            }
        } catch (Throwable e) {
            // Any Throwable during setup, including errors, marks the debuggee as failed and is
            // reported immediately, which also runs onEnd.
            inError = true;
            handleJarikoError(e);
        }
    }

    public void onStatement(StatementConsumer onStatement) {
        this.onStatement = onStatement;
    }

    private DebuggingSource getDebuggingSource(String name) {
        return debuggingSourcesMgr.getDebuggingSource(name);
    }

    private DebuggingSource getDebuggingSource(String programName, String functionName, ISymbolTable symbolTable) {
        return debuggingSourcesMgr.getDebuggingSource(programName, functionName, symbolTable);
    }

    /**
     * get the program from its unique id
     *
     * @param uniqueReferenceId the unique id
     * @return the program
     */
    public DebuggingSource getDebuggingSource(int uniqueReferenceId) {
        return debuggingSourcesMgr.getDebuggingSource(uniqueReferenceId);
    }

    /**
     * get the program from its variableReferences
     *
     * @param variableReferences the variables reference
     * @return the program
     */
    public DebuggingSource getDebuggingSourceByVariableReferences(int variableReferences) {
        // Stack streams iterate from the bottom, so the outermost source owning the reference
        // wins. If no source has the reference, get throws NoSuchElementException.
        return sourcesStack.stream().
                filter(debuggingSource -> debuggingSource.getVariables().containsKey(variableReferences))
                .findFirst().get();
    }

    /**
     * @return <code>true</code> if jariko is in error,
     * <code>false</code> otherwise
     */
    public boolean isInError() {
        return inError;
    }

    @Override
    public void run() {
        try {
            // On success a stdout message is sent and then onEnd runs; an exception skips both and
            // is reported through handleJarikoError instead.
            jarikoDebugeeContext.execute(commandLineProgram);
            sendLog("Program executed successfully", Category.stdout);
            onEnd.run();
        } catch (Exception e) {
            handleJarikoError(e);
        }
    }

    /**
     * create the list of stack frames of the debuggee
     *
     * @return a list of <code>StackFrame</code> objects
     */
    public List<StackFrame> getStackFrames() {
        // Get the list of the sources in reverse order
        List<DebuggingSource> reversed = new ArrayList<>();
        // Walks the stack from the top index down, so the innermost source becomes the first
        // frame.
        for (int i = sourcesStack.size() - 1; i >= 0; i--) {
            reversed.add(sourcesStack.get(i));
        }
        // Clear the variables map
        this.variables.clear();
        return reversed
                .stream()
                .map(
                        debuggingSource -> {
                            // A source without a source reference yields no frame and contributes
                            // no variables.
                            if (debuggingSource.getSourceReference() != null) {
                                StackFrame stackFrame = new StackFrame();
                                stackFrame.setName(debuggingSource.getName());
                                stackFrame.setId(debuggingSource.getStackFrameId());
                                stackFrame.setLine(debuggingSource.getSourceReference().getRelativeLine());
                                Source source = debuggingSource.getSource();
                                stackFrame.setSource(source);
                                // add the variables of the debugging source to the variables map
                                this.variables.putAll(debuggingSource.getVariables());
                                return stackFrame;
                            } else {
                                return null;
                            }
                        }
                )
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns null for a reference not produced by the last getStackFrames call.
     */
    public List<JarikoVariable> getVariables(int variablesReference) {
        return this.variables.get(variablesReference);
    }

    /**
     * Returns the live map that getStackFrames clears and refills, not a snapshot.
     */
    public Map<Integer, List<JarikoVariable>> getVariables() {
        return this.variables;
    }

    private void sendLog(String log, Category category) {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body<>();
        outputEvent.setBody(body);
        body.setCategory(category);
        body.setOutput(log);

        sendEvent(outputEvent);
    }

    private void sendLog(List<ErrorEvent> errorEvents) {
        // With three errors, a group start titled by the first error is sent, then three entries,
        // then a group end. A single error is sent without a group, and an empty list sends
        // nothing.
        if (errorEvents.size() > 1) {
            // send a group start event
            sendEvent(createStartGroup(errorEvents.get(0)));
            // send event
            errorEvents.forEach(errorEvent -> {
                sendEvent(createOutputEventBody(errorEvent));
            });
            // send a group end event
            sendEvent(createEndGroup());
        } else {
            errorEvents.forEach(errorEvent -> {
                sendEvent(createOutputEventBody(errorEvent));
            });
        }
    }

    /**
     * send event to the client
     *
     * @param outputEvent the event to send
     */
    private void sendEvent(OutputEvent outputEvent) {
        // Send failures are only logged, so reporting never throws back into the interpreter or
        // error handling.
        try {
            context.sendEvent(outputEvent);
        } catch (IOException e) {
            LOGGER.error("Cannot send log", e);
        }
    }

    /**
     * create the group event for the error group
     *
     * @param errorEvent the error event
     * @return a OutputEvent
     */
    private OutputEvent createStartGroup(ErrorEvent errorEvent) {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body<>();
        outputEvent.setBody(body);
        body.setCategory(Category.stderr);
        body.setGroup(Group.start);
        String errorMessage = JarikoUtils.clearErrorMessage(errorEvent.getError().getMessage());
        // The group title is capped at 100 characters; a cleaned 250-character message is sent as
        // its first 100.
        if (errorMessage.length() > 100) {
            body.setOutput(errorMessage.substring(0, 100));
        } else {
            body.setOutput(errorMessage);
        }
        return outputEvent;
    }

    /**
     * create the <code>OutputEvent.Body</code> for this error
     *
     * @param errorEvent the error event
     * @return a OutputEvent
     */
    private OutputEvent createOutputEventBody(ErrorEvent errorEvent) {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body<>();
        outputEvent.setBody(body);
        body.setCategory(Category.stderr);
        Collection<String> issues = JarikoUtils.extractIssues(errorEvent.getError().getMessage());
        // Shows the first extracted issue when there is one, otherwise the whole error message,
        // cleaned in either case.
        String message = !issues.isEmpty() ? issues.iterator().next() : errorEvent.getError().getMessage();
        body.setOutput(JarikoUtils.clearErrorMessage(message));
        SourceReference sourceReference = errorEvent.getSourceReference();
        if (sourceReference != null) {
            body.setSource(debuggingSourcesMgr.getSourceSupplier().apply(sourceReference.getSourceId()));
            // The column is shifted by one while the line is passed unchanged; the source comes
            // from the manager's supplier keyed by source id.
            body.setColumn(sourceReference.getPosition().getStart().getColumn() + 1);
            body.setLine(sourceReference.getPosition().getStart().getLine());
        }
        return outputEvent;
    }

    /**
     * create the group end event for the error group
     *
     * @return a OutputEvent
     */
    private OutputEvent createEndGroup() {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body<>();
        outputEvent.setBody(body);
        body.setCategory(Category.stderr);
        body.setGroup(Group.end);
        return outputEvent;
    }


    private void handleJarikoError(Throwable t) {
        LOGGER.error("Interpretation error", t);
        // Only when no ErrorEvent was collected does the client see the throwable's stack trace.
        // Otherwise it sees the collected events and the trace goes only to the log.
        if (errorEvents.isEmpty()) {
            sendLog(JardisUtils.getStackTraceAsString(t), Category.stderr);
        } else {
            sendLog(errorEvents);
        }
        onEnd.run();
    }

    /**
     * Package-level access to the context used to create and execute the program.
     */
    JarikoDebugeeContext getJarikoDebugeeContext() {
        return jarikoDebugeeContext;
    }
}
