package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.rpgparser.execution.CommandLineParms;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.RunnerKt;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.function.BiFunction;

/**
 * What a program needs to run, under the debugger or not: the interpreter configuration, the
 * system interface and the program finders, with how the program is loaded and executed. By
 * default it is found through the finders and called without parameters; the host program sets
 * its own way with {@link #debuggable}.
 */
public class JarikoDebugeeContext {
    private final Configuration configuration;
    private final JavaSystemInterface javaSystemInterface;
    private final List<RpgProgramFinder> programFinders;
    /**
     * The getter hands out this map itself, so entries that callers add are what later lookups
     * see.
     */
    private final Map<Integer, URI> sourceReferenceIds = new HashMap<>();
    private String jobId = "";
    /**
     * The default loader finds the program by name through the system interface and finders of the
     * context it is given at call time.
     */
    private BiFunction<JarikoDebugeeContext, String, CommandLineProgram> loader =
            (context, name) -> RunnerKt.getProgram(name, context.getJavaSystemInterface(), context.getProgramFinders());
    /**
     * The default executor makes a single call with an empty, ordered parameter map under this
     * context's configuration.
     */
    private BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms> executor =
            (context, program) -> program.singleCall(new LinkedHashMap<>(), context.getConfiguration());

    public JarikoDebugeeContext(Configuration configuration, JavaSystemInterface javaSystemInterface, List<RpgProgramFinder> programFinders) {
        this.configuration = configuration;
        this.javaSystemInterface = javaSystemInterface;
        this.programFinders = programFinders;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public JavaSystemInterface getJavaSystemInterface() {
        return javaSystemInterface;
    }

    public List<RpgProgramFinder> getProgramFinders() {
        return programFinders;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * Sources inside jars, by the sourceReference the client knows them by.
     */
    public Map<Integer, URI> getSourceReferenceIds() {
        return sourceReferenceIds;
    }

    /**
     * Both functions are replaced together. The loader only matters for programs created after
     * this call, so it must be set before createCommandLineProgram.
     */
    public void debuggable(BiFunction<JarikoDebugeeContext, String, CommandLineProgram> loader,
                           BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms> executor) {
        this.loader = loader;
        this.executor = executor;
    }

    public CommandLineProgram createCommandLineProgram(String programName) {
        return loader.apply(this, programName);
    }

    public CommandLineParms execute(CommandLineProgram commandLineProgram) {
        return executor.apply(this, commandLineProgram);
    }
}
