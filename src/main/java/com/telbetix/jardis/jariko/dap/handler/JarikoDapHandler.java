/*
 * Connects debug-adapter requests to a Jariko debuggee that runs on one daemon worker thread. A
 * program starts in one of two ways. Launch mode runs onLaunch and then onConfigurationDone.
 * Attach mode runs onAttach, then consume once a matching AttachableProgram message arrives, and
 * consume blocks its caller until the run ends or cleanup runs. controlFlowProgram hooks every
 * executed statement. It reads the step action from the request attributes, checks the statement
 * against the breakpoint map filled by onSetBreakpoints, sends a StoppedEvent and parks the worker
 * until onNext, onStepIn or onContinue notifies it. While the worker is parked, stack, scope,
 * variable and evaluate requests read the debuggee's state.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.core.dap.handler.Context;
import com.telbetix.jardis.core.dap.handler.DapHandler;
import com.telbetix.jardis.core.dap.handler.DapHandlersUtils;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.AttachResponse;
import com.telbetix.jardis.core.dap.model.Breakpoint;
import com.telbetix.jardis.core.dap.model.BreakpointLocation;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsArguments;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsResponse;
import com.telbetix.jardis.core.dap.model.Category;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneArguments;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneResponse;
import com.telbetix.jardis.core.dap.model.ContinueArguments;
import com.telbetix.jardis.core.dap.model.ContinueResponse;
import com.telbetix.jardis.core.dap.model.DisconnectArguments;
import com.telbetix.jardis.core.dap.model.DisconnectResponse;
import com.telbetix.jardis.core.dap.model.EvaluateArguments;
import com.telbetix.jardis.core.dap.model.EvaluateResponse;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.InitializeResponse;
import com.telbetix.jardis.core.dap.model.LaunchRequestArguments;
import com.telbetix.jardis.core.dap.model.LaunchResponse;
import com.telbetix.jardis.core.dap.model.NextArguments;
import com.telbetix.jardis.core.dap.model.NextResponse;
import com.telbetix.jardis.core.dap.model.OutputEvent;
import com.telbetix.jardis.core.dap.model.Scope;
import com.telbetix.jardis.core.dap.model.ScopesArguments;
import com.telbetix.jardis.core.dap.model.ScopesResponse;
import com.telbetix.jardis.core.dap.model.SetBreakpointsArguments;
import com.telbetix.jardis.core.dap.model.SetBreakpointsResponse;
import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.SetVariableResponse;
import com.telbetix.jardis.core.dap.model.SourceArguments;
import com.telbetix.jardis.core.dap.model.SourceResponse;
import com.telbetix.jardis.core.dap.model.StackTraceArguments;
import com.telbetix.jardis.core.dap.model.StackTraceResponse;
import com.telbetix.jardis.core.dap.model.StepInArguments;
import com.telbetix.jardis.core.dap.model.StepInResponse;
import com.telbetix.jardis.core.dap.model.StoppedEvent;
import com.telbetix.jardis.core.dap.model.StoppedEventBody;
import com.telbetix.jardis.core.dap.model.TerminatedEvent;
import com.telbetix.jardis.core.dap.model.ThreadsResponse;
import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.jardis.core.dap.model.VariablesArguments;
import com.telbetix.jardis.core.dap.model.VariablesResponse;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.commons.ResourceProgramFinderClassloaderFactory;
import com.telbetix.jardis.jariko.dap.model.AttachableProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingFunction;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.jardis.jariko.dap.model.JarikoVariable;
import com.telbetix.rpgparser.interpreter.AbstractDataStructureType;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable fields are written by the request handlers and read by the statement callback on the
 * worker thread. debuggeThreadLocker and debugAttachedState are the two monitors that pass control
 * between those threads.
 */
public class JarikoDapHandler implements DapHandler {

    /**
     * Received in init. It sends events and carries the request attributes through which the step
     * action reaches the worker, so it must be set before any other method runs.
     */
    private Context context;
    /**
     * Each onLaunch or consume replaces the debuggee of the current run. Stack, scope, variable,
     * source and evaluate requests use it without a null check.
     */
    private JarikoDebuggee debuggee;

    /**
     * Source of the most recently executed statement, set by the statement callback. Indicator
     * lookups and cleanup read it, and it stays null until the first statement runs.
     */
    private DebuggingSource debuggingSource;
    /**
     * Breakpoints keyed by source type and name, read by the statement callback. Each value is the
     * list taken from the DebuggingSource in onSetBreakpoints.
     */
    private final Map<SourceBreakpointKey, List<SourceReference>> breakpoints = new HashMap<>();
    /**
     * Fallback for keys with no entry, so the contains check in the callback finds no breakpoint.
     */
    private final static List<SourceReference> EMPTY_BREAKPOINTS = Collections.emptyList();
    private final static Logger LOGGER = LoggerFactory.getLogger(JarikoDapHandler.class);
    /**
     * The worker waits on this monitor at a stop, and handleStep and cleanup notify it.
     */
    private final Object debuggeThreadLocker = new Object();
    /**
     * Id and name of the thread the executor's factory created, reported by onThreads and put into
     * every StoppedEvent. They stay 0 and null until the executor creates a thread on its first
     * task.
     */
    private long threadId;
    private String threadName;
    /**
     * Runs the debuggee on a single daemon thread, so a parked debuggee does not keep the JVM
     * alive. The factory records the id as a side effect, so the reported thread is always the
     * last one it created.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            JarikoDapHandler.this.threadId = t.getId();
            JarikoDapHandler.this.threadName = "JarikoDapHandler-" + JarikoDapHandler.this.threadId;
            return t;
        }
    });

    /**
     * Stored by startJardisSession. It is passed to every JarikoDebuggee and its session type
     * gates the start in onConfigurationDone.
     */
    private JardisSession jardisSession;
    /**
     * Request-attribute key under which onNext, onStepIn, onContinue and cleanup store the
     * DebugAction that the worker reads at each statement.
     */
    private static final String DEBUG_ACTION_ATTRIBUTE = "debugAction";
    /**
     * Lets cleanup run its body once; later calls, for example after onDisconnect, return at once.
     */
    private boolean cleanupAlreadyInvoked = false;

    /**
     * Created by onAttach, or by onLaunch for a non-copy program. The breakpoint handlers use it
     * without a null check, so one of those calls must come first.
     */
    private DebuggingSourcesMgr debuggingSourcesMgr;


    /**
     * Holds the attach state, job id and name. The reference object itself is also the monitor
     * that consume waits on and that onEnd and cleanup notify.
     */
    private final AtomicReference<DebugAttachedState> debugAttachedState = new AtomicReference<>(new DebugAttachedState());
    /**
     * Set only when onLaunch built a debuggee without error. It gates the start in
     * onConfigurationDone and the executor shutdown in cleanup.
     */
    private final AtomicBoolean launched = new AtomicBoolean(false);

    @Override
    public void init(Context context) {
        LOGGER.debug("Initializing context: {}", context);
        this.context = context;
    }

    @Override
    public void startJardisSession(JardisSession jardisSession) {
        LOGGER.debug("startJardisSession: {}", jardisSession);
        // The configured start callback sees the session before validation, and the session is
        // stored only after validation passes.
        JarikoUtils.getJarikoLanguageConfig(context)
                .getJardisCallbackHandlers().getOnStartDapSession().apply(jardisSession);
        JarikoUtils.validateJardisSession(context, jardisSession);
        this.jardisSession = jardisSession;
    }

    @Override
    public InitializeResponse onInitialize(InitializeRequestArguments arguments) {
        LOGGER.debug("onInitialize: {}", arguments);
        return DapHandlersUtils.createInitializeResponse(arguments, this.context);
    }

    @Override
    public boolean consume(Message message) {
        LOGGER.debug("consume: {}", message);
        // Any other message type is reported as not consumed.
        if (!(message instanceof AttachableProgram)) {
            return false;
        }
        AttachableProgram attachableProgram = (AttachableProgram) message;
        // The context supplier runs before the job check, so it is invoked even for messages that
        // are then refused.
        JarikoDebugeeContext jarikoDebugeeContext =
                attachableProgram
                        .getContextSupplier()
                        .apply(jardisSession);
        LOGGER.debug("verifying if message can be consumed - user jobId: {}, context jobId: {}", debugAttachedState.get().getJobId(), jarikoDebugeeContext.getJobId());
        // An empty stored job id accepts any job; otherwise the ids must match exactly. For
        // example, when attached to job J1, a context for J2 is refused.
        if (!debugAttachedState.get().getJobId().isEmpty() && !debugAttachedState.get().getJobId().equals(jarikoDebugeeContext.getJobId())) {
            LOGGER.debug("message {} cannot be consumed", message);
            return false;
        }
        LOGGER.debug("message {} can be consumed", message);
        // A detached session refuses the message. Every other state starts a debugging run,
        // including the initial state before onAttach.
        switch (debugAttachedState.get().getAttachedState()) {
            case detached:
                return false;
            default:
                debugAttachedState.get().setAttachedState(AttachedState.debugging);
                // The caller holds the monitor while it hooks and submits the debuggee, and wait
                // then releases it. onEnd can therefore only mark the state debugged and notify
                // after the caller is waiting, and consume returns true only after onEnd or
                // cleanup notifies.
                synchronized (debugAttachedState) {
                    debuggee = new JarikoDebuggee(attachableProgram.getName(), context, jardisSession, jarikoDebugeeContext, onEnd());
                    try {
                        // Attached runs always park at stops; noDebug applies only to launched
                        // programs.
                        controlFlowProgram(false);
                        executor.execute(debuggee);
                        debugAttachedState.wait();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting is only logged, and the message is still
                        // reported as consumed.
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                return true;
        }
    }

    @Override
    public AttachResponse onAttach(AttachRequestArguments arguments) {
        LOGGER.debug("onAttach: {}", arguments);
        // The job id and name stored here decide which later AttachableProgram messages consume
        // accepts.
        debugAttachedState.get().setAttachedState(AttachedState.attached);
        debugAttachedState.get().setJobId(arguments.getJobId());
        debugAttachedState.get().setName(arguments.getName());
        debuggingSourcesMgr = JarikoUtils.createDebuggingSrcMgr(context, jardisSession);
        return new AttachResponse();
    }

    @Override
    public LaunchResponse onLaunch(LaunchRequestArguments arguments) {
        LOGGER.debug("onLaunch: {}", arguments);
        // For a copy member no source manager or debuggee is created; only a stderr output event
        // is sent.
        if (!JarikoUtils.isCopy(arguments.getProgram())) {
            debuggingSourcesMgr = JarikoUtils.createDebuggingSrcMgr(context, jardisSession);
            // The context comes from the language config, whereas in attach mode the message's
            // supplier provides it.
            JarikoDebugeeContext jarikoDebuggeeContext = JarikoUtils.getJarikoLanguageConfig(context).createLaunchedProgramContext(jardisSession);
            String programName = getProgramName(arguments.getProgram());
            this.debuggee = new JarikoDebuggee(programName, this.context, jardisSession, jarikoDebuggeeContext, onEnd());
            // If the debuggee failed to build, it is neither marked launched nor hooked.
            // onConfigurationDone then does not submit it.
            if(!this.debuggee.isInError()) {
                launched.set(true);
                // Hooks the statement callback now, but the run starts only in
                // onConfigurationDone, after the client has set its breakpoints.
                controlFlowProgram(arguments.isNoDebug());
            }
        } else {
            OutputEvent outputEvent = new OutputEvent();
            OutputEvent.Body body = new OutputEvent.Body();
            body.setCategory(Category.stderr);
            body.setOutput("A copy cannot be run");
            outputEvent.setBody(body);
            try {
                // A failed send is only logged; the launch response is still returned.
                context.sendEvent(outputEvent);
            } catch (IOException e) {
                LOGGER.error("Cannot send event", e);
            }
        }
        return new LaunchResponse();
    }

    @Override
    public BreakpointLocationsResponse onBreakpointLocations(BreakpointLocationsArguments arguments) {
        LOGGER.debug("onBreakpointLocations: {}", arguments);
        BreakpointLocationsResponse response = new BreakpointLocationsResponse();
        // A debuggee that failed to build gets an empty response. Before any debuggee exists, the
        // lookup goes ahead.
        if (debuggee != null && debuggee.isInError()) {
            return new BreakpointLocationsResponse();
        }
        DebuggingSource mDebuggingSource = debuggingSourcesMgr.getDebuggingSource(arguments.getSource());
        // Reports the relative lines of the breakpoints currently registered for the source, not
        // every line where a break is possible.
        mDebuggingSource.getBreakpoints()
                .stream()
                .map(sourceReference -> {
                    BreakpointLocation breakpointLocation = new BreakpointLocation();
                    breakpointLocation.setLine(sourceReference.getRelativeLine());
                    return breakpointLocation;
                })
                .forEachOrdered(breakpointLocation -> response
                        .getBody()
                        .addBreakpoint(breakpointLocation));

        return response;
    }

    @Override
    public SetBreakpointsResponse onSetBreakpoints(SetBreakpointsArguments arguments) {
        LOGGER.debug("onSetBreakpoints: {}", arguments);
        SetBreakpointsResponse response = new SetBreakpointsResponse();
        if (debuggee != null && debuggee.isInError()) {
            return new SetBreakpointsResponse();
        }
        // An empty breakpoint list clears the previously registered breakpoints of that source.
        if (arguments.getBreakpoints() != null) {
            DebuggingSource mDebuggingSource = debuggingSourcesMgr.getDebuggingSource(arguments.getSource());
            mDebuggingSource.getBreakpoints().clear();
            // Copy paths register under the Copy type and all others under Program, matching the
            // type the callback reads from each executed line.
            SourceReferenceType type = JarikoUtils.isCopy(arguments.getSource().getPath()) ? SourceReferenceType.Copy : SourceReferenceType.Program;
            // The callback builds its key from the line's type and the program name, so a
            // breakpoint is found only when both parts equal this key.
            breakpoints.put(new SourceBreakpointKey(type, mDebuggingSource.getName()), mDebuggingSource.getBreakpoints());
            arguments.getBreakpoints()
                    .stream()
                    .map(sourceBreakpoint -> {
                        Breakpoint breakpoint = new Breakpoint();
                        SourceReference sourceReference = new SourceReference(type,
                                mDebuggingSource.getName(),
                                sourceBreakpoint.getLine());
                        breakpoint.setVerified(mDebuggingSource.canBreak(sourceReference));
                        if (breakpoint.isVerified()) {
                            mDebuggingSource.getBreakpoints().add(sourceReference);
                        }
                        breakpoint.setSource(arguments.getSource());
                        breakpoint.setLine(sourceBreakpoint.getLine());
                        return breakpoint;
                    })
                    .forEachOrdered(breakpoint ->
                            response
                                    .getBody()
                                    .addBreakpoint(breakpoint));
        }
        return response;
    }

    @Override
    public ConfigurationDoneResponse onConfigurationDone(ConfigurationDoneArguments arguments) {
        LOGGER.debug("onConfigurationDone: {}", arguments);
        // Only a launched run in a dapRun session starts here. Attach runs start in consume, and a
        // debuggee in error never set launched.
        if (this.jardisSession.getSessionType() == JardisSession.SessionType.dapRun && launched.get()) {
            executor.execute(this.debuggee);
        }
        return new ConfigurationDoneResponse();
    }

    @Override
    public ThreadsResponse onThreads() {
        LOGGER.debug("onThreads");
        ThreadsResponse response = new ThreadsResponse();
        // Reports a single thread, the executor's worker, with the same id that every StoppedEvent
        // carries.
        com.telbetix.jardis.core.dap.model.Thread t = new com.telbetix.jardis.core.dap.model.Thread();
        t.setId(this.threadId);
        t.setName(this.threadName);
        response.getBody().addThread(t);
        return response;
    }

    @Override
    public StackTraceResponse onStacktrace(StackTraceArguments arguments) {
        LOGGER.debug("onStacktrace: {}", arguments);
        StackTraceResponse stackTraceResponse = new StackTraceResponse();
        // Frames come straight from the debuggee, so a run from launch or consume must exist.
        stackTraceResponse.getBody().getStackFrames().addAll(this.debuggee.getStackFrames());
        return stackTraceResponse;
    }

    @Override
    public EvaluateResponse onEvaluate(EvaluateArguments arguments) {
        LOGGER.debug("onEvaluate: {}", arguments);
        // The frame's source is fetched first because both the "get src" command and the function
        // fallback depend on its kind.
        DebuggingSource debuggingSource = debuggee.getDebuggingSource(arguments.getFrameId());

        String expression = arguments.getExpression();
        // "get src", in any case, returns the whole program source for a program frame. For any
        // other frame the method returns null rather than an empty response.
        if (expression.equalsIgnoreCase("get src")) {
            if (debuggingSource instanceof DebuggingProgram) {
                EvaluateResponse response = new EvaluateResponse();
                DebuggingProgram debuggingProgram = (DebuggingProgram) debuggingSource;
                response.getBody().setResult(debuggingProgram.getCompilationUnit().getSource());
                return response;
            }
            return null;
        }
        // Names starting with "*IN" always go to the indicator lookup. Names starting with "IN"
        // try the indicator lookup first and fall back to the variable search.
        if (expression.toUpperCase().startsWith("*IN") || expression.toUpperCase().startsWith("IN")) {
            EvaluateResponse indicatorResponse = getResponseForIndicator(expression);
            // For example, "IN01" with no such indicator falls through to the variable search,
            // while an unknown "*IN99" returns null.
            if (indicatorResponse != null || expression.startsWith("*")) {
                return indicatorResponse;
            }
        }

        String[] chunkedExpression = expression.split("\\.");
        // String.split drops trailing empty strings, so only an expression made of dots, such as
        // "...", yields no chunks and is then searched as one name. "DS.FLD" yields the chunks DS
        // and FLD.
        if (chunkedExpression.length == 0) {
            chunkedExpression = new String[]{expression};
        }

        AtomicReference<Variable> variable = findVariable(arguments.getFrameId(), chunkedExpression);
        // A name not found in a function frame is searched again from the owning program's frame,
        // so program-level variables resolve from inside a function.
        if (variable.get().getValue() == null && debuggingSource instanceof DebuggingFunction) {
            variable = findVariable(((DebuggingFunction) debuggingSource).getProgram().getStackFrameId(), chunkedExpression);
        }

        EvaluateResponse response = new EvaluateResponse();
        // When the variable is not found the response is sent empty
        if (variable.get().getValue() != null) {
            response.getBody().setResult(variable.get().getValue());
            response.getBody().setVariablesReference(variable.get().getVariablesReference());
        }
        return response;
    }

    @NotNull
    private AtomicReference<Variable> findVariable(Integer frameId, String[] chunkedExpression) {
        AtomicReference<Variable> variable = new AtomicReference<>(new Variable());
        AtomicInteger parentReference = new AtomicInteger(frameId);
        Arrays.stream(chunkedExpression).forEach(chunk -> {
            //For qualified expressions, search the main name inside variables; when found, search considering it as a parent scope.
            variable.set(findRecursiveVariable(debuggee, chunk, parentReference.get()));
            parentReference.set(variable.get().getVariablesReference());
        });
        if (variable.get().getValue() == null && chunkedExpression.length == 1) {
            variable.set(findVariableFromUnqualifiedDs(frameId, chunkedExpression[0]));
        }
        return variable;
    }

    /**
     * Looks up one name among the children of parentReference, case-insensitively, and takes the
     * first match. On a direct match the result carries the requested name, the child's value and
     * the child's reference. If the base has no named children, any index access is ignored and
     * the base's own value is returned.
     */
    private Variable findRecursiveVariable(JarikoDebuggee debuggee, String variableName, int parentReference) {
        AtomicReference<Variable> variableResult = new AtomicReference<>(new Variable());
        List<Variable> variables =
                debuggee
                        .getVariables(parentReference)
                        .stream().map(variable -> (Variable) variable)
                        .collect(Collectors.toList());

        String variableBase = variableName;
        String variableAccess = null;
        // For example, ARR(3) becomes base ARR and access (3), and the access is looked up among
        // ARR's children by recursion. The pattern keeps a bare "(3)" whole, so the recursive call
        // matches it as a child name instead of splitting it again.
        if (variableBase.endsWith(")") && !variableBase.matches("^\\(\\d+\\)$")) { //Indexed data structure
            variableBase = variableName.substring(0, variableName.indexOf("("));
            variableAccess = variableName.substring(variableName.indexOf("("));
        }

        final String finalVariableBase = variableBase;
        final String finalVariableAccess = variableAccess;

        if (variables != null) {
            variables
                    .stream()
                    .filter(variable -> variable.getName().equalsIgnoreCase(finalVariableBase))
                    .findFirst()
                    .ifPresent(variable -> {
                        if (variable.getNamedVariables() > 0) {
                            if (finalVariableAccess == null) {
                                variableResult.get().setName(variableName);
                                variableResult.get().setValue(variable.getValue());
                                variableResult.get().setVariablesReference(variable.getVariablesReference());
                            } else {
                                variableResult.set(findRecursiveVariable(debuggee, finalVariableAccess, variable.getVariablesReference()));
                            }
                        } else {
                            variableResult.get().setName(variableName);
                            variableResult.get().setValue(variable.getValue());
                            variableResult.get().setVariablesReference(variable.getVariablesReference());
                        }
                    });
        }
        return variableResult.get();
    }

    //Search between unqualified data structure fields, searching value on inner fields as well.
    private Variable findVariableFromUnqualifiedDs(Integer frameId, String name) {
        // Searches only the frame's own variables whose type is an unqualified data structure.
        // Field names must match exactly, case included, unlike the case-insensitive lookup in
        // findRecursiveVariable. The loop visits every such structure, so when two structures hold
        // the same field name, the last one wins.
        AtomicReference<Variable> variableResult = new AtomicReference<>(new Variable());

        String variableBase = name;
        String variableAccess = null;
        // Same split as in findRecursiveVariable: FLD(2) looks up field FLD and then the child
        // "(2)" under its reference.
        if (variableBase.endsWith(")") && !variableBase.matches("^\\(\\d+\\)$")) { //Indexed data structure
            variableBase = name.substring(0, name.indexOf("("));
            variableAccess = name.substring(name.indexOf("("));
        }

        final String finalVariableBase = variableBase;
        final String finalVariableAccess = variableAccess;

        //A ds is unqualified when its type is a data structure whose qualified flag is false.
        List<Integer> dsUnqualifiedReferences = debuggee
                .getVariables(frameId)
                .stream().filter(jarikoVariable -> jarikoVariable.getJarikoType() instanceof AbstractDataStructureType &&
                        !((AbstractDataStructureType) jarikoVariable.getJarikoType()).isQualified())
                .map(Variable::getVariablesReference)
                .collect(Collectors.toList());

        for (int dsUnqualifiedReference : dsUnqualifiedReferences) {
            List<JarikoVariable> variables = debuggee.getVariables(dsUnqualifiedReference);
            if (variables != null) {
                variables
                        .stream()
                        .filter(dsField -> dsField.getName().equals(finalVariableBase))
                        .findFirst()
                        .ifPresent(found -> {
                            if (finalVariableAccess != null) {
                                variableResult.set(findRecursiveVariable(debuggee, finalVariableAccess, found.getVariablesReference()));
                            } else {
                                variableResult.set(found);
                            }
                        });
            }
        }
        return variableResult.get();
    }


    @Override
    public DisconnectResponse onDisconnect(DisconnectArguments arguments) {
        LOGGER.debug("onDisconnect: {}", arguments);
        // Delegates to cleanup, which releases a parked debuggee before the response is returned.
        cleanup();
        return new DisconnectResponse();
    }

    @Override
    public NextResponse onNext(NextArguments arguments) {
        LOGGER.debug("onNext: {}", arguments);
        // The action is stored before handleStep wakes the worker, so the next statement callback
        // sees it. It stays in force until another request replaces it.
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onNext);
        handleStep();
        return new NextResponse();
    }

    @Override
    public StepInResponse onStepIn(StepInArguments arguments) {
        LOGGER.debug("onStepIn: {}", arguments);
        // Step-in stops at every following statement just like next; only the reported reason
        // differs, entry instead of step.
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onStepIn);
        handleStep();
        return new StepInResponse();
    }

    @Override
    public ContinueResponse onContinue(ContinueArguments arguments) {
        LOGGER.debug("onContinue: {}", arguments);
        // Continue runs on until a statement matches a registered breakpoint.
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onContinue);
        handleStep();
        return new ContinueResponse();
    }

    @Override
    public ScopesResponse onScopes(ScopesArguments arguments) {
        LOGGER.debug("onScopes: {}", arguments);
        // The frame's own scope points at its stack frame id. A function frame adds a second scope
        // for its owning program, whose globals the evaluate fallback also searches.
        DebuggingSource debuggingSource = debuggee.getDebuggingSource(arguments.getFrameId());
        List<Scope> scopes = new ArrayList<>();
        Scope scope = new Scope();
        scope.setName(debuggingSource.getName());
        scope.setVariablesReference(debuggingSource.getStackFrameId());
        scopes.add(scope);
        if (debuggingSource instanceof DebuggingFunction) {
            Scope scopeProgram = new Scope();
            scopeProgram.setName(((DebuggingFunction) debuggingSource).getProgram().getName());
            scopeProgram.setVariablesReference(((DebuggingFunction) debuggingSource).getProgram().getStackFrameId());
            scopes.add(scopeProgram);
        }

        ScopesResponse scopesResponse = new ScopesResponse();
        scopesResponse.getBody().setScopes(scopes);
        return scopesResponse;
    }

    @Override
    public VariablesResponse onVariables(VariablesArguments arguments) {
        LOGGER.debug("onVariables: {}", arguments);
        VariablesResponse variablesResponse = new VariablesResponse();
        // The reference may be a frame id from onScopes or a child reference from an earlier
        // variables response; either is passed straight to the debuggee.
        variablesResponse.getBody().setVariables(debuggee
                .getVariables(arguments.getVariablesReference())
                .stream().map(variable -> (Variable) variable)
                .collect(Collectors.toList()));
        return variablesResponse;
    }

    @Override
    public SetVariableResponse onSetVariable(SetVariableArguments arguments) {
        LOGGER.debug("onSetVariable: {}", arguments);
        SetVariableResponse setVariableResponse = new SetVariableResponse();

        // The owning source is found from the variables reference. The response value stays unset
        // when setVariable returns null.
        DebuggingSource mDebuggingSource = debuggee.getDebuggingSourceByVariableReferences(arguments.getVariablesReference());
        String newValue = mDebuggingSource.setVariable(arguments);
        if (newValue != null) {
            setVariableResponse.getBody().setValue(newValue);
        }
        return setVariableResponse;
    }

    @Override
    public SourceResponse onSource(SourceArguments arguments) {
        LOGGER.debug("onSource: {}", arguments);
        SourceResponse sourceResponse = new SourceResponse();
        // The resource path comes from the sourceReference map of the debuggee's context, so a
        // debuggee must exist.
        String name = getResourceName(arguments);
        // The leading slash is stripped because ClassLoader resource names are relative, and each
        // request creates a fresh class loader from the factory. A missing resource or a read
        // failure surfaces as RuntimeException, and the bytes are decoded with the platform
        // default charset.
        try (InputStream in = ResourceProgramFinderClassloaderFactory.newInstance().createClassLoader().getResourceAsStream(name.replaceAll("^/", ""))) {
            if (in == null) {
                throw new RuntimeException("Resource not found for name: " + name);
            }
            sourceResponse.getBody().setContent(new String(in.readAllBytes()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sourceResponse;
    }

    private String getResourceName(SourceArguments arguments) {
        Map<Integer, URI> sourceReferenceIds = this.debuggee.getJarikoDebugeeContext().getSourceReferenceIds();
        // An unknown id fails here, and a URI whose scheme is not jar fails just below.
        URI sourceUri = sourceReferenceIds.get(arguments.getSource().getSourceReference());
        if (sourceUri == null) {
            throw new RuntimeException("Source not found for sourceReference: " + arguments.getSource().getSourceReference());
        }

        if (!sourceUri.getScheme().equals("jar")) {
            throw new RuntimeException("Invalid URI scheme: " + sourceUri.getScheme() + ". Only scheme supported is 'jar'");
        }

        // For a URI of the form jar:archive!/path, keeps the entry path with its leading slash;
        // anything after a second '!' is dropped.
        return sourceUri.toString().split("!")[1];
    }

    private void handleStep() {
        LOGGER.debug("handleStep");
        // Wakes the worker parked in the statement callback. If no worker is parked the notify has
        // no effect, and the stored action simply applies at the next statement.
        synchronized (this.debuggeThreadLocker) {
            this.debuggeThreadLocker.notify();
        }
    }


    private String getProgramName(String program) {
        return JarikoUtils.extractProgramName(program);
    }

    /**
     * Installs the per-statement callback, which runs on the worker thread before each statement.
     * With noDebug the StoppedEvents are still sent, but the worker never parks.
     */
    private void controlFlowProgram(boolean noDebug) {
        debuggee.onStatement((debuggingSource, line) -> {
            // A function's lines are keyed by the program name, so breakpoints in function code
            // are found under the program together with the line's own source type.
            SourceBreakpointKey key = new SourceBreakpointKey(line.getSourceReferenceType(), debuggingSource instanceof DebuggingFunction ? ((DebuggingFunction) debuggingSource).getProgramName() : debuggingSource.getName());
            List<SourceReference> sourceBreakpounts = breakpoints.getOrDefault(key, EMPTY_BREAKPOINTS);
            try {
                // Kept for indicator evaluation and cleanup. The breakpoint check below reads
                // getSourceReference from this same source after its current line is set.
                this.debuggingSource = debuggingSource;
                this.debuggingSource.setCurrentLine(line);
                DebugAction debugAction = (DebugAction) context.getRequestAttributes().get(DEBUG_ACTION_ATTRIBUTE);
                // Until a step request arrives the attribute is absent, so a fresh run continues
                // to the first breakpoint.
                if (debugAction == null) {
                    debugAction = DebugAction.onContinue;
                }
                // The "continue" attribute is only logged; it has no effect on the stop decision.
                boolean reqContinue = context.getRequestAttributes().get("continue") != null;
                LOGGER.debug("Executing line: {}, continue: {}, breakpoints: {}",
                        line,
                        reqContinue,
                        this.debuggingSource.getBreakpoints().toString());
                StoppedEventBody.Reason stopReason = null;
                synchronized (debuggeThreadLocker) {
                    // After onNext every statement stops with reason step until onContinue resets
                    // the action. Under continue, a statement stops only if its source reference
                    // is in the list for its key.
                    switch (debugAction) {
                        case onContinue:
                            if (sourceBreakpounts.contains(this.debuggingSource.getSourceReference())) {
                                stopReason = StoppedEventBody.Reason.breakpoint;
                            }
                            break;
                        case onNext:
                            stopReason = StoppedEventBody.Reason.step;
                            break;
                        case onStepIn:
                            stopReason = StoppedEventBody.Reason.entry;
                            break;
                    }
                    if (stopReason != null) {
                        StoppedEvent stoppedEvent = new StoppedEvent();
                        stoppedEvent.getBody().setThreadId(threadId);
                        stoppedEvent.getBody().setReason(stopReason);
                        try {
                            LOGGER.debug("Send event: {}", stoppedEvent);
                            context.sendEvent(stoppedEvent);
                        } catch (IOException e) {
                            // A failed send aborts the statement callback with an unchecked
                            // exception instead of parking.
                            throw new RuntimeException(e);
                        }
                        if (!noDebug) {
                            // wait releases debuggeThreadLocker so handleStep can take it and
                            // notify. The decision, the event and the wait all run under the lock,
                            // so a step request cannot slip in between the event and the wait.
                            debuggeThreadLocker.wait();
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // Interrupts, such as the one shutdownNow in cleanup sends, end a parked wait and
                // are rethrown unchecked.
                throw new RuntimeException(ex);
            }
        });
    }

    @Nullable
    private EvaluateResponse getResponseForIndicator(String expression) {
        // Reads indicators from the source of the latest executed statement, not from the
        // requested frame. A null result means the indicator was not found, and onEvaluate then
        // tries the variable search for names starting with "IN".
        JarikoVariable indicatorVariable = this.debuggingSource.getIndicator(expression);
        if (indicatorVariable == null) {
            return null;
        }
        EvaluateResponse response = new EvaluateResponse();
        response.getBody().setResult(indicatorVariable.getValue());
        return response;
    }

    /**
     * Builds the end callback given to each JarikoDebuggee. In a detached session it sends a
     * TerminatedEvent. Otherwise it marks the state debugged and notifies the consume caller
     * waiting on debugAttachedState.
     */
    private Runnable onEnd() {
        return () -> {
            try {
                if (this.debugAttachedState.get().getAttachedState() == AttachedState.detached) {
                    this.context.sendEvent(new TerminatedEvent());
                } else {
                    synchronized (this.debugAttachedState) {
                        this.debugAttachedState.get().setAttachedState(AttachedState.debugged);
                        this.debugAttachedState.notify();
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * The step action chosen by the client: onNext stops with reason step, onStepIn with reason
     * entry, and onContinue stops only at breakpoints.
     */
    private enum DebugAction {
        onNext,
        onStepIn,
        onContinue
    }

    @Override
    public void cleanup() {
        if (cleanupAlreadyInvoked) {
            return;
        }
        cleanupAlreadyInvoked = true;
        LOGGER.debug("cleanup");
        // Logs the caller's stack at debug level, to show where cleanup was triggered.
        LOGGER.debug("stacktrace", new Exception(""));
        // Clearing all breakpoints, resetting the action to continue and notifying releases a
        // debuggee that is parked at a stop. When it continues with no breakpoints it will not
        // stop again.
        if (debuggingSource != null) {
            this.debuggingSource.getBreakpoints().clear();
            breakpoints.clear();
            synchronized (this.debuggeThreadLocker) {
                context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onContinue);
                this.debuggeThreadLocker.notify();
            }
        }
        // Only a launched run shuts the executor down, and shutdownNow interrupts the worker. In
        // attach mode the executor is left running.
        if (launched.get()) {
            LOGGER.debug("Shutdown executor...");
            executor.shutdownNow();
            LOGGER.debug("Shutdown done");
        }
        synchronized (debugAttachedState) {
            // notifyAll releases every consume caller blocked on the monitor, whether or not its
            // run has ended.
            debugAttachedState.notifyAll();
        }
    }
}
