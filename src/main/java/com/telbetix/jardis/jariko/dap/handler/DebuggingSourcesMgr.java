/*
 * Keeps one debugging source for each program, copy member or program function, creating it on
 * first request and returning it later by name or by a numeric reference id. All sources draw
 * their ids from one shared counter. Programs report each copy they include through a callback,
 * which links that copy to a statements holder kept per copy name. Compilation units are built on
 * demand through the system interface, inside the running execution context if one exists,
 * otherwise inside a new one built from the debuggee configuration.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyInProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyStatementsHolder;
import com.telbetix.jardis.jariko.dap.model.DebuggingFunction;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.RpgFunction;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggingSourcesMgr {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebuggingSourcesMgr.class);
    /**
     * Keys are program names, copy names, or "program.function" for functions.
     */
    private final Map<String, DebuggingSource> nameToDebuggingSource = new HashMap<>();
    /**
     * Each copy occurrence reported by a program; it is searched by id only after the map has no
     * match.
     */
    private final List<DebuggingCopyInProgram> debuggingCopyInPrograms = new ArrayList<>();
    private final SystemInterface systemInterface;
    /**
     * Starts at 1 and is shared by every kind of source; getAndIncrement is passed as a supplier,
     * so each created source draws the next id from it.
     */
    private final AtomicInteger uniqueReferenceIdCounter = new AtomicInteger(1);
    private final JarikoDebugeeContext jarikoDebuggeeContext;
    private final Function<String, Source> sourceSupplier;

    /**
     * DebuggingSourcesMgr is a Debuggee/Debugger bridge
     *
     * @param jarikoDebugeeContext Jariko context
     * @param sourceSupplier       function that supplies Source by its name or path
     */
    public DebuggingSourcesMgr(JarikoDebugeeContext jarikoDebugeeContext, Function<String, Source> sourceSupplier) {
        this.systemInterface = jarikoDebugeeContext.getJavaSystemInterface();
        this.sourceSupplier = sourceSupplier;
        this.jarikoDebuggeeContext = jarikoDebugeeContext;
    }

    /**
     * Function that supplies Source by its name or path
     *
     * @return Function that supplies Source by its name or path
     */
    public Function<String, Source> getSourceSupplier() {
        return sourceSupplier;
    }

    /**
     * Get debugging source by DAP source object
     *
     * @param source
     * @return debugging source
     */
    public DebuggingSource getDebuggingSource(Source source) {
        return getDebuggingSource(source.getPath());
    }

    /**
     * Get debugging source by name or DAP path
     *
     * @param nameOrPath
     * @return debugging source
     */
    public DebuggingSource getDebuggingSource(String nameOrPath) {
        boolean isCopy = JarikoUtils.isCopy(nameOrPath);
        // JarikoUtils decides whether the argument names a copy and strips it down to the bare
        // name used as the map key.
        String name = isCopy ? JarikoUtils.extractCopyName(nameOrPath) : JarikoUtils.extractProgramName(nameOrPath);

        // The Source is looked up on every call, though it is used only when a new entry is
        // created.
        Source source = sourceSupplier.apply(name);
        DebuggingSource debuggingSource;

        // Caching by name means repeated requests return the same instance and therefore the same
        // reference id.
        if ((debuggingSource = nameToDebuggingSource.get(name)) == null) {
            if (isCopy) {
                debuggingSource = new DebuggingCopyStatementsHolder(source, name, uniqueReferenceIdCounter::getAndIncrement);
            } else {
                // Besides its source, a program receives callbacks to build its compilation unit
                // and to report each copy it contains.
                debuggingSource = new DebuggingProgram(source, name, uniqueReferenceIdCounter::getAndIncrement, systemInterface, this::createCompilationUnitProgram, sourceSupplier, this::handleDebuggingCopyCreationByProgram);
            }
            nameToDebuggingSource.put(name, debuggingSource);
        }

        return debuggingSource;
    }

    /**
     * Get debugging source by program and function name and symbol table
     *
     * @param programName
     * @param functionName
     * @param symbolTable
     * @return debugging source
     */
    public DebuggingSource getDebuggingSource(String programName, String functionName, ISymbolTable symbolTable) {
        // Example: program MYPGM and function CALC give the key MYPGM.CALC.
        String name = programName + "." + functionName;
        DebuggingSource debuggingSource;

        if ((debuggingSource = nameToDebuggingSource.get(name)) == null) {
            // The parent program is taken from the map; if that program was never requested, null
            // is passed as the parent.
            debuggingSource = new DebuggingFunction(sourceSupplier.apply(programName), (DebuggingProgram) nameToDebuggingSource.get(programName), name, uniqueReferenceIdCounter::getAndIncrement, systemInterface, symbolTable, this::createCompilationUnitFunction);
        }

        nameToDebuggingSource.put(name, debuggingSource);
        return debuggingSource;
    }

    /**
     * Get debugging source by unique reference id
     *
     * @param uniqueReferenceId
     * @return debugging source
     */
    public DebuggingSource getDebuggingSource(int uniqueReferenceId) {
        // This is a linear scan over every cached source, followed by a scan over every copy
        // occurrence.
        Optional<DebuggingSource> foundDebuggingSource = nameToDebuggingSource.values().stream()
                .filter(debuggingSource -> debuggingSource.getUniqueReferenceId() == uniqueReferenceId)
                .findFirst();
        if (foundDebuggingSource.isPresent()) {
            return foundDebuggingSource.get();
        }
        return debuggingCopyInPrograms.stream()
                .filter(dcip -> dcip.getUniqueReferenceId() == uniqueReferenceId)
                .findFirst()
                .get();
    }

    private CompilationUnit createCompilationUnitProgram(String pgmName) {
        // During a run the shared context already exists and the program is looked up directly;
        // otherwise the lookup is wrapped in execute, so it runs inside a context built from the
        // debuggee configuration.
        if (MainExecutionContext.INSTANCE.isCreated()) {
            return ((RpgProgram) systemInterface.findProgram(pgmName)).getCu();
        } else {
            Configuration configuration = jarikoDebuggeeContext.getConfiguration();
            return MainExecutionContext.INSTANCE.execute(configuration, systemInterface, context -> ((RpgProgram) systemInterface.findProgram(pgmName)).getCu());
        }
    }

    /**
     * Same two-way choice as createCompilationUnitProgram, but the function is resolved against
     * the program's symbol table.
     */
    private CompilationUnit createCompilationUnitFunction(String pgmName, ISymbolTable programSymbolTable) {
        if (MainExecutionContext.INSTANCE.isCreated()) {
            return ((RpgFunction) systemInterface.findFunction(programSymbolTable, pgmName)).getCompilationUnit();
        } else {
            Configuration configuration = jarikoDebuggeeContext.getConfiguration();
            return MainExecutionContext.INSTANCE.execute(configuration, systemInterface, context -> ((RpgFunction) systemInterface.findFunction(programSymbolTable, pgmName)).getCompilationUnit());
        }
    }

    private void handleDebuggingCopyCreationByProgram(DebuggingCopyInProgram debuggingCopy) {
        // One holder is kept per copy name and shared by every program that includes that copy;
        // each new inclusion replaces its statements.
        DebuggingCopyStatementsHolder statementsHolder = (DebuggingCopyStatementsHolder) nameToDebuggingSource.get(debuggingCopy.getName());
        if (statementsHolder == null) {
            statementsHolder = new DebuggingCopyStatementsHolder(debuggingCopy.getSource(), debuggingCopy.getName(), uniqueReferenceIdCounter::getAndIncrement);
            nameToDebuggingSource.put(debuggingCopy.getName(), statementsHolder);
        }
        statementsHolder.setStatements(debuggingCopy.getStatements());
        debuggingCopy.setStatementsHolder(statementsHolder);
        debuggingCopyInPrograms.add(debuggingCopy);
    }
}
