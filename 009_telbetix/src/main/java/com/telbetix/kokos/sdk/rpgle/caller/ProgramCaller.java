package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.dspfparser.linesclassifier.DSPFRecord;
import com.telbetix.kokos.sdk.caller.MicroExecutorServiceCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.rpgle.JarikoCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinterManager;
import com.telbetix.rpgparser.execution.DspfConfig;
import com.telbetix.rpgparser.interpreter.OnExfmtResponse;
import com.telbetix.rpgparser.interpreter.RuntimeInterpreterSnapshot;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kotlin.jvm.functions.Function2;

/**
 * ProgramCaller is an object that works as context for booth execution Java programs and
 * RPG programs.
 */
public class ProgramCaller {
    /**
     * Default package containing Java / Kokos / RPG bridge
     */
    public static final String DEFAULT_PROGRAM_PACKAGE = "com.telbetix.kokos.program";

    /**
     * Each ProgramCaller gets its own JaxContext, created once in the constructor.
     */
    private final JaxContext jaxContext;

    private final ExecutionContext context;

    private Fun fun;
    private final TelbetixDataStructurePrinter printer;
    private final OutputStream out;
    /**
     * Program instances are cached by requested name, not by resolved class name, for the lifetime
     * of this caller.
     */
    private final Map<String, KokosProgram> programSessionCache;
    private String programPackage;
    private SystemInterface systemInterface;
    private Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt = null;
    private DspfConfig dspfConfig = null;

    /**
     * Passes a null SystemInterface; getRpgProgramHelper creates one lazily on first use.
     */
    public ProgramCaller(Fun fun, ExecutionContext context, OutputStream out) {
        this(fun, context, out, null, TelbetixDataStructurePrinterManager.createPrinter(false));
    }

    public ProgramCaller(Fun fun, ExecutionContext context, OutputStream out, SystemInterface systemInterface, TelbetixDataStructurePrinter printer) {
        programSessionCache = new HashMap<>();
        this.printer = printer;
        programPackage = DEFAULT_PROGRAM_PACKAGE;
        this.systemInterface = systemInterface;
        this.fun = fun;
        this.context = context;
        this.out = out;
        this.jaxContext = new JaxContext();
    }

    /**
     * Same as the other five-argument constructor; only the parameter order differs.
     */
    public ProgramCaller(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer, SystemInterface systemInterface) {
        programSessionCache = new HashMap<>();
        this.printer = printer;
        programPackage = DEFAULT_PROGRAM_PACKAGE;
        this.systemInterface = systemInterface;
        this.fun = fun;
        this.context = context;
        this.out = out;
        this.jaxContext = new JaxContext();
    }

    /**
     * Call a program with the parameters inputted, if the program registered as Java program, is not
     * found the provided onNotFoundDopedProgram function will be called
     * @param programName name of called program
     * @param programParams parameters to pass at the program
     * @param onNotFoundDopedProgram function called if the program is not registered, null is not accepted
     * @return The parameters list after program call
     * @throws Exception
     */
    public LinkedHashMap<String, Value> call(String programName, LinkedHashMap<String, Value> programParams, Supplier<LinkedHashMap<String, Value>> onNotFoundDopedProgram) throws Exception {
        // Checked up front so a missing fallback fails fast, even when the program would be found.
        Objects.requireNonNull(onNotFoundDopedProgram, "onNotFoundDopedProgram cannot be null");
        Registry registry = getExecutionContext().getApp().getRegistry();
        // An alias key mapped to null is an error; an alias with a service name rewrites the
        // current fun's service before dispatch.
        if(registry.getAliases().containsKey(programName)) {
            String serviceName = registry.getAliases().get(programName);
            if(serviceName != null) {
                fun.setService(serviceName);
            } else {
            	throw new Exception("Mapping between alias ("+programName+") and service not exist");
            }
            
        }
        String handler = registry.getServices().get(programName);
        // Only services registered to a different micro executor are dispatched remotely; a
        // handler equal to this executor's id falls through to local execution.
        if(handler != null && !handler.equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId())) {
            // This local Fun shadows the field, so the remote request does not alter the caller's
            // fun.
            Fun fun = new Fun();
            fun.setComponent("EXB");
            fun.setService(programName);
            fun.setFunction("");
            String input = RpgProgramHelper.buildFunInputFromEntry(programParams);
            fun.setINPUT(input);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            MicroExecutorServiceCaller caller = new MicroExecutorServiceCaller();
            // TODO: handle differents encoding in writing response
            caller.dispatch(handler,fun,getExecutionContext(),stream);
            // The remote response is read as a TelbetixDataTable and mapped back into the program's
            // parameter layout.
            TelbetixDataTable response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTable.class);
            RpgProgramHelper.ProgramEntry entry = getRpgProgramHelper(programName).newProgramEntry();
            return entry.getParamsFromTelbetixTable(response);
        }
        try {
            // A cached instance is reused; stateful programs go through executeWithCache so they
            // can keep state across calls.
            if (programSessionCache.containsKey(programName)) {
                KokosProgram instance = programSessionCache.get(programName);
                if (instance instanceof KokosStatefulProgram) {
                    return ((KokosStatefulProgram)instance).executeWithCache(programParams, this, programName);
                } else {
                    return instance.execute(programParams, this);
                }
            } else {
                // Resolve the concrete program through the RPG programs aliases, if any
                String concreteProgram = context.getApp().getRegistry().getRpgProgramsAliases().getOrDefault(programName, programName);
                Class<? extends KokosProgram> program = (Class<? extends KokosProgram>) Class.forName(programPackage + "." + concreteProgram);
                KokosProgram programInstance = program.getDeclaredConstructor().newInstance();
                // The instance is cached before it runs, so a failing first execution still leaves
                // it cached.
                programSessionCache.put(programName, programInstance);
                if (programInstance instanceof KokosStatefulProgram) {
                    return ((KokosStatefulProgram)programInstance).executeWithCache(programParams, this, programName);
                } else {
                    return programInstance.execute(programParams, this);
                }
            }
        } catch (ClassNotFoundException e) {
            // Only a missing class triggers the fallback; other reflection or execution exceptions
            // propagate.
            return onNotFoundDopedProgram.get();
        }
    }

    /**
     * Call an RPG program by indicating name and parameters
     * @param programName name of RPG program to call
     * @param programParams map of parameters to be passed
     * @return the map of parameters after the call
     * @throws Exception
     */
    public LinkedHashMap<String, Value> call(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
        // The fallback runs the RPG program through RpgleProgramCaller; checked exceptions are
        // wrapped because Supplier cannot throw them.
        return call(programName, programParams, () -> {
            try {
                RpgleProgramCaller caller = new RpgleProgramCaller(this);
                return caller.dispatch(programName, programParams);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Called to retrieve a RpgProgramHelper is a bridge between Java and
     * RPG module for the specified program name. Ex. used to rebuild parameters
     * from a request encoded as JSON.
     * @param programName program name of which retrieve the RpgProgramHelper
     * @return RpgProgramHelper object bridging Java and RPG module for specified program
     */
    public RpgProgramHelper getRpgProgramHelper(String programName) {
        // Creates the system interface lazily and keeps it for later calls.
        if (systemInterface == null) {
            systemInterface = JarikoCaller.createJarikoDebugeeContext(this).getJavaSystemInterface();
        }
        return new RpgProgramHelper(systemInterface, programName);
    }

    /**
     * Return the the fun object used for the request that current program is processing
     * @return fun object used for current request
     */
    public Fun getFun() {
        return fun;
    }

    /**
     * Method used to enrich the fun objects. Es. when using the fallback mecanism
     * @param fun
     */
    public void setFun(Fun fun) {
        this.fun = fun;
    }

    public ExecutionContext getExecutionContext() {
        return context;
    }

    public OutputStream getOut() {
        return out;
    }

    /**
     * Method used to change the package where the program caller search
     * for program classes
     * @param programPackage
     */
    public void changeProgramPackage(String programPackage) {
        // Affects only programs not already in the session cache.
        this.programPackage = programPackage;
    }

    public TelbetixDataStructurePrinter getTelbetixDataStructurePrinter() {
        return printer;
    }

    public JaxContext getJaxContext() {
        return jaxContext;
    }

    public Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> getOnExfmt() {
        return onExfmt;
    }

    public void setOnExfmt(Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt) {
        this.onExfmt = onExfmt;
    }

    public DspfConfig getDspfConfig() {
        return dspfConfig;
    }

    public void setDspfConfig(DspfConfig dspfConfig) {
        this.dspfConfig = dspfConfig;
    }

}
