/*
 * Runs an RPGLE program through the Jariko interpreter, either directly or inside a Jardis debug
 * session when one has been created. call builds two functions: one loads the program by name
 * through a context's system interface and finders, the other runs it once with the entry values
 * and hands the result to the consumer. It either applies them itself or passes them to the debug
 * context. createJarikoDebugeeContext assembles the Configuration (callbacks, reload database
 * access, options, logging, PDS error handling), the program finders and a JavaSystemInterface
 * built on that configuration. Interpreter events are forwarded to the IJarikoCallbackHandler
 * given at construction, which defaults to an adapter.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.dspfparser.linesclassifier.DSPFRecord;
import com.telbetix.jardis.jariko.commons.JardisProgramFinder;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.rpgle.caller.IJarikoCallbackHandler;
import com.telbetix.kokos.sdk.rpgle.caller.JarikoCallbackHandlerAdapter;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.configuration.CompilationTrigger;
import com.telbetix.kokos.sdk.rpgle.configuration.JarikoTracesConfiguration;
import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.kokos.sdk.rpgle.configuration.TableConfigurationManager;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.variable.VariableManager;
import com.telbetix.rpgparser.execution.CallProgramHandler;
import com.telbetix.rpgparser.execution.CommandLineParms;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.DspfConfig;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.execution.RunnerKt;
import com.telbetix.rpgparser.interpreter.JarikoTraceKind;
import com.telbetix.rpgparser.interpreter.OnExfmtResponse;
import com.telbetix.rpgparser.interpreter.RuntimeInterpreterSnapshot;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java invoker for RPGLE source files
 * To call programs the Kokos sub-system will be used to perform the lookup and other utility operations
 */
public class JarikoCaller {
    /**
     * Activation group name put into every Configuration that getConfiguration builds.
     */
    private final static String DEFAULT_ACTIVATION_GROUP_NAME = "TELBETIX";

    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoCaller.class.getName());

    /**
     * Receives program-enter and statement events, plus trace events when profiling is on, for
     * every context this caller creates.
     */
    private final IJarikoCallbackHandler jarikoCallbackHandler;

    public JarikoCaller() {
        this(new JarikoCallbackHandlerAdapter());
    }

    public JarikoCaller(final IJarikoCallbackHandler jarikoCallbackHandler) {
        this.jarikoCallbackHandler = jarikoCallbackHandler;
    }

    /**
     * The result reaches resultConsumer only from inside the executable function, so on the Jardis
     * path it is delivered whenever the debug session runs that function, not by this method
     * directly.
     */
    public void call(final String programName, final Map<String, Value> entryValues,
                     final ProgramCaller programCaller, final Consumer<CommandLineParms> resultConsumer) throws Exception {

        // Resolves the name through the context's own system interface and finders, so the lookup
        // uses the finders assembled in createJarikoDebugeeContext.
        var loadable = (BiFunction<JarikoDebugeeContext, String, CommandLineProgram>) (jarikoDebuggeeContext, name)
                -> RunnerKt.getProgram(name, jarikoDebuggeeContext.getJavaSystemInterface(), jarikoDebuggeeContext.getProgramFinders());

        // A null entryValues map fails with IllegalArgumentException only when this function runs,
        // which is after the loader has already resolved the program; an empty map is passed on.
        var executable = (BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms>) (jarikoDebuggeeContext, commandLineProgram) -> {
            if (entryValues != null) {
                CommandLineParms result = commandLineProgram.singleCall(entryValues, jarikoDebuggeeContext.getConfiguration());
                if (resultConsumer != null) {
                    resultConsumer.accept(result);
                }

                return result;
            } else {
                throw new IllegalArgumentException("entryValue are null");
            }
        };

        // With a Jardis instance, loading and execution are handed to the debug session; otherwise
        // both run right here.
        if (JardisService.isJardisCreated()) {

            var jardis = JardisService.getInstance();

            jardis.debuggable(programName, jardisSession -> {

                jardisSession.setPathByLanguageId(JardisService.PATH_BY_LANGUAGE_ID);

                var jarikoContext = createJarikoDebugeeContext(programCaller, jarikoCallbackHandler);

                // Here the execution context's user must be non-null, since its session id becomes
                // the job id; getConfiguration by contrast accepts a null user.
                jarikoContext.setJobId(programCaller.getExecutionContext().getUser().getSessionId());

                jarikoContext.debuggable(loadable, executable);

                return jarikoContext;
            });
        } else {// Not running under Jardis
            var jarikoContext = createJarikoDebugeeContext(programCaller, jarikoCallbackHandler);

            // Direct path: load, then execute, on the calling thread; exceptions from either step
            // propagate out of call.
            executable.apply(jarikoContext, loadable.apply(jarikoContext, programName));
        }
    }

    /**
     * Builds the configuration first, because the reload config, options, log callback and PDS
     * handler are all attached to it before the system interface is created from it.
     */
    public static JarikoDebugeeContext createJarikoDebugeeContext(ProgramCaller programCaller, IJarikoCallbackHandler jarikoCallbackHandler) {
        Configuration configuration = getConfiguration(programCaller, jarikoCallbackHandler);

        // A failure while loading table configuration is only logged; the context is still built,
        // just without the ReloadConfig set here.
        try {
            List<ConnectionConfig> cfgs = TableConfigurationManager.load(programCaller.getExecutionContext().getApp().getLibraries(), programCaller.getExecutionContext().getApp().getDataSources());
            // Pairs database connections derived from the app's libraries and data sources with
            // the reload logger, and looks up reload metadata per file name in the execution
            // context.
            ReloadConfig reloadConfig = new ReloadConfig(
                    new DBNativeAccessConfig(cfgs, JarikoLoggerUtils.getInstance().getReloadLogger()),
                    fileName -> ReloadManager.loadReloadMetadata(fileName, programCaller.getExecutionContext())
            );
            configuration.setReloadConfig(reloadConfig);
        } catch (Exception e) {
            LOGGER.error("Unable to load Reload config", e);
        }

        CallProgramHandler callProgramHandler = getCallProgramHandler(programCaller);

        // Every argument but the fifth repeats the shared options' own value, so the copy differs
        // only in routing program calls through this caller's PolyglotProgramHandler.
        Options options = KokosRpgleConfiguration.getInstance().getJarikoOptions()
                .copy(
                        KokosRpgleConfiguration.getInstance().getJarikoOptions().getMuteSupport(),
                        KokosRpgleConfiguration.getInstance().getJarikoOptions().getCompiledProgramsDir(),
                        KokosRpgleConfiguration.getInstance().getJarikoOptions().getMuteVerbose(),
                        KokosRpgleConfiguration.getInstance().getJarikoOptions().getToAstConfiguration(),
                        callProgramHandler,
                        KokosRpgleConfiguration.getInstance().getJarikoOptions().getDumpSourceOnExecutionError(),
                        KokosRpgleConfiguration.getInstance().getJarikoOptions().getDebuggingInformation(),
                        KokosRpgleConfiguration.getInstance().getJarikoOptions().getProfilingSupport()
                );

        // Outside develop mode debugging information is forced off, whatever the shared options
        // say.
        if (!programCaller.getExecutionContext().getApp().getDevelop()) {
            options.setDebuggingInformation(false);
        }

        configuration.setOptions(options);

        // Trace callbacks are wired only when profiling support is enabled.
        if (options.getProfilingSupport()) {
            setupPerformanceTracing(configuration.getJarikoCallback(), jarikoCallbackHandler);
        }

        JarikoLoggerUtils jarikoLoggerUtils = JarikoLoggerUtils.getInstance();
        // Interpreter log messages go, trimmed, to the SLF4J logger "jariko.<channel>" at debug
        // level.
        configuration.getJarikoCallback().setLogInfo((channel, message) -> {
            jarikoLoggerUtils.getJarikoLoggerByChannel(channel).debug(message.trim());
            return Unit.INSTANCE;
        });

        // Registers the program-call error handler on the same callback object.
        KokosPDSMgr.managePDS(configuration.getJarikoCallback());

        TelbetixSpan finderSpan = new TelbetixSpan().startSpan("Program finders creation");
        CompiledProgramFinder compiledProgramFinder = new CompiledProgramFinder(programCaller.getExecutionContext());
        ProgramFinder programFinder = new ProgramFinder(programCaller.getExecutionContext().getApp());
        List<RpgProgramFinder> finders = new ArrayList<>();

        // Creating finders...
        LOGGER.debug("jariko.singleCall (compilationTrigger={})", KokosRpgleConfiguration.getInstance().getCompilationTrigger());
        // requireNonNull throws if no trigger is configured. With NEVER only the source finder is
        // used; otherwise the compiled finder is placed ahead of it.
        if (Objects.requireNonNull(KokosRpgleConfiguration.getInstance().getCompilationTrigger()) == CompilationTrigger.NEVER) {
            finders.add(programFinder);
        } else {
            finders.addAll(Arrays.asList(compiledProgramFinder, programFinder));
        }

        // Under Jardis each library's JASRC directory, after runtime variables are resolved,
        // becomes an extra finder; directories that do not exist are skipped.
        if (JardisService.isJardisCreated()) {
            programCaller.getExecutionContext().getApp().getLibraries().values().forEach(lib -> {
                Path rpgPath = lib.getPath().resolve("JASRC");
                rpgPath = resolveRuntimeVariables(rpgPath, programCaller.getExecutionContext().getUser());

                if (Files.exists(rpgPath)) {
                    finders.add(new JardisProgramFinder(rpgPath));
                }
            });
        }

        JavaSystemInterface systemInterface = new JavaSystemInterface(configuration);
        // Display output from programs is written to this class's logger at info level.
        systemInterface.setOnDisplay((s, p) -> {
            LOGGER.info(s);
            return Unit.INSTANCE;
        });

        systemInterface.setLoggingConfiguration(KokosRpgleConfiguration.getInstance().getJarikoLogConfig());

        systemInterface.getRpgSystem().addProgramFinders(finders);
        finderSpan.endSpan();

        // The same finders list is given to the system interface and to the context, so the loader
        // in call searches exactly these finders.
        return new JarikoDebugeeContext(
                configuration,
                systemInterface,
                finders
        );
    }

    /**
     * Creates a fresh callback per configuration: onExfmt is set only when the caller supplies
     * one, and enter-program and enter-statement events are forwarded to the handler.
     */
    @NotNull
    private static Configuration getConfiguration(ProgramCaller programCaller, IJarikoCallbackHandler jarikoCallbackHandler) {
        JarikoCallback jarikoCallback = new JarikoCallback();
        Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt =
                programCaller.getOnExfmt();

        if (onExfmt != null) {
            jarikoCallback.setOnExfmt(onExfmt);
        }

        DspfConfig dspfConfig = programCaller.getDspfConfig();
        jarikoCallback.setOnEnterPgm((programName, symbolTable) -> {
            jarikoCallbackHandler.onEnterPgm(programName, symbolTable);
            return Unit.INSTANCE;
        });
        jarikoCallback.setOnEnterStatement((absoluteLine, sourceReference) -> {
            jarikoCallbackHandler.onEnterStatement(absoluteLine, sourceReference);
            return Unit.INSTANCE;
        });

        Configuration configuration;

        // Program memory storage is created only when there is a user; without one the
        // configuration gets null storage.
        if (programCaller.getExecutionContext().getUser() != null) {
            ProgramMemoryStorageManager storage = new ProgramMemoryStorageManager(programCaller.getExecutionContext());
            configuration = new Configuration(storage, jarikoCallback, null, dspfConfig, DEFAULT_ACTIVATION_GROUP_NAME, new Options());
        } else {
            configuration = new Configuration(null, jarikoCallback, null, dspfConfig, DEFAULT_ACTIVATION_GROUP_NAME, new Options());
        }
        return configuration;
    }

    /**
     * Traces whose kind is listed in the excluded kinds are rejected; all other start and finish
     * events for Jariko and RPG traces are forwarded to the handler.
     */
    private static void setupPerformanceTracing(JarikoCallback callback, IJarikoCallbackHandler jarikoCallbackHandler) {
        JarikoTracesConfiguration traces = KokosRpgleConfiguration.getInstance().getJarikoTraces();
        List<JarikoTraceKind> excludedKinds = traces.getExcludeJarikoTraces();

        callback.setAcceptJarikoTrace(trace -> !excludedKinds.contains(trace.getKind()));

        callback.setStartJarikoTrace(trace -> {
            jarikoCallbackHandler.onStartJarikoTrace(trace);
            return Unit.INSTANCE;
        });

        callback.setFinishJarikoTrace(() -> {
            jarikoCallbackHandler.onFinishJarikoTrace();
            return Unit.INSTANCE;
        });

        callback.setStartRpgTrace(trace -> {
            jarikoCallbackHandler.onStartRpgTrace(trace);
            return Unit.INSTANCE;
        });

        callback.setFinishRpgTrace(trace -> {
            jarikoCallbackHandler.onFinishRpgTrace(trace);
            return Unit.INSTANCE;
        });
    }

    /**
     * Same as the two-argument overload, with a default adapter as the event handler.
     */
    public static JarikoDebugeeContext createJarikoDebugeeContext(ProgramCaller programCaller) {
        return JarikoCaller.createJarikoDebugeeContext(programCaller, new JarikoCallbackHandlerAdapter());
    }

    /**
     * Resolves runtime variables on the path's string form for the given user and parses the
     * result back into a Path.
     */
    private static Path resolveRuntimeVariables(final Path path, final KokosUser user) {
        return Paths.get(VariableManager.resolveRuntimeVariables(path.toString(), user));
    }

    /**
     * handleCall can throw checked exceptions, which the handler lambda cannot declare, so they
     * are rethrown wrapped in RuntimeException.
     */
    @NotNull
    private static CallProgramHandler getCallProgramHandler(ProgramCaller programCaller) {
        PolyglotProgramHandler programHandler = new PolyglotProgramHandler(programCaller);
        return new CallProgramHandler((pgmName, si, paramsList) -> {
            try {
                return programHandler.handleCall(pgmName, si, paramsList);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

}
