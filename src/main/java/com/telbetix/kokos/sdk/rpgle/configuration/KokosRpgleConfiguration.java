/*
 * Process-wide singleton that holds the RPG interpreter settings: program cache flag, compilation
 * trigger, log properties, interpreter options, trace and symbol table settings, and the compiler
 * manager. The compiler manager is built from a supplier of interpreter Configuration objects, and
 * setJarikoOptions rebuilds that manager so that later configurations carry the new options.
 * Callers reach everything through getInstance.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

import com.telbetix.kokos.sdk.rpgle.RpgCompilerMgr;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.Options;

import java.util.Properties;

/**
 * Configuration properties used for MicroExecutor Java Rpgle
 */
public class KokosRpgleConfiguration {

    public static final String RPG_SOURCE_PATH = "JASRC";
    public static final String RELOAD_METADATA_SOURCE_PATH = "RELOAD_METADATA";
    /**
     * Created lazily by the first getInstance call and kept for the life of the class.
     */
    private static KokosRpgleConfiguration instance = null;
    private boolean enableProgramCache = false;
    private CompilationTrigger compilationTrigger = CompilationTrigger.DEMAND;
    private Properties jarikoLogConfig = new Properties();
    private Options jarikoOptions = new Options();
    /**
     * The initial supplier sets a fresh, default Options on each Configuration, not the
     * jarikoOptions field. The field's options take effect only once setJarikoOptions is called.
     */
    private RpgCompilerMgr rpgCompilerMgr = new RpgCompilerMgr(() -> {
        var configuration = new Configuration();
        configuration.setOptions(new Options());
        return configuration;
    });
    private JarikoTracesConfiguration jarikoTraces = new JarikoTracesConfiguration();
    /**
     * Final with no setter, so callers change symbol table settings through the returned object.
     */
    private final SymbolTableConfiguration symbolTableConfiguration = new SymbolTableConfiguration();

    /**
     * Private instance constructor done by singleton getInstance
     */
    private KokosRpgleConfiguration() {}

    /**
     * @return the KokosRpgleConfiguration instance
     */
    public static KokosRpgleConfiguration getInstance() {
        // A null check creates the instance on first use; every later call returns that same
        // object.
        if (instance == null) {
            instance = new KokosRpgleConfiguration();
        }
        return instance;
    }

    public boolean isProgramCacheEnabled() {
        return enableProgramCache;
    }

    public void setProgramCacheEnabled(boolean value) {
        this.enableProgramCache = value;
    }

    public CompilationTrigger getCompilationTrigger() {
        return compilationTrigger;
    }

    public void setCompilationTrigger(CompilationTrigger compilationTrigger) {
        this.compilationTrigger = compilationTrigger;
    }

    public Properties getJarikoLogConfig() {
        return jarikoLogConfig;
    }

    public void setJarikoLogConfig(Properties jarikoLogConfig) {
        this.jarikoLogConfig = jarikoLogConfig;
    }

    public RpgCompilerMgr getRpgCompilerMgr() {
        return this.rpgCompilerMgr;
    }

    public Options getJarikoOptions() {
        return jarikoOptions;
    }

    /**
     * Swaps in a new RpgCompilerMgr whose supplier captures the given Options object itself. A
     * manager obtained earlier from getRpgCompilerMgr keeps the old supplier.
     */
    public void setJarikoOptions(Options jarikoOptions) {
        this.jarikoOptions = jarikoOptions;
        this.rpgCompilerMgr = new RpgCompilerMgr(() -> {
            var configuration = new Configuration();
            configuration.setOptions(jarikoOptions);
            return configuration;
        });
    }

    public void enableJarikoFeatures(JarikoFeaturesConfiguration features) {
        // Writes a JVM-wide system property, so the setting applies to the whole process. A true
        // flag gives "on" and false gives "off".
        System.setProperty("jariko.features.ChainCacheFlag", features.getCacheChainFlag()?"on":"off");
    }

    public JarikoTracesConfiguration getJarikoTraces() {
        return jarikoTraces;
    }

    public void setJarikoTraces(JarikoTracesConfiguration jarikoTrace) {
        this.jarikoTraces = jarikoTrace;
    }

    public SymbolTableConfiguration getSymbolTableConfiguration() {
        return symbolTableConfiguration;
    }
}
