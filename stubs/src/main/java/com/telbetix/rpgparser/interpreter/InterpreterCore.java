/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import com.telbetix.rpgparser.execution.CallProgramHandler;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.ErrorEventSource;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.DataRefExpr;
import com.telbetix.rpgparser.parsing.ast.Statement;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the statements of one program, one after the other, calling the hooks of the callback. The
 * entry parameters come in by name and go back with the values the program leaves in them; the
 * other variables are kept in the configuration's memory slice storage, when there is one, until a
 * run ends with *INLR on.
 */
public class InterpreterCore {
    private final SystemInterface systemInterface;
    private final SymbolTable symbolTable = new SymbolTable();
    private final Map<String, Boolean> indicators = new TreeMap<>();
    private boolean returned;

    public InterpreterCore(SystemInterface systemInterface) {
        this.systemInterface = systemInterface;
    }

    public SystemInterface getSystemInterface() {
        return systemInterface;
    }

    public ISymbolTable getSymbolTable() {
        return symbolTable;
    }

    /** Indicators by their two-character key, e.g. "01" or "LR". */
    public Map<String, Boolean> getIndicators() {
        return indicators;
    }

    public void returnFromProgram() {
        returned = true;
    }

    /** Assigns a variable, or a field of the data structure that holds it. */
    public void assign(DataRefExpr target, Value value) {
        AbstractDataDefinition variable = target.getVariable();
        if (variable instanceof DataDefinition data) {
            symbolTable.set(data, CoercingKt.coerce(value, data.getType()));
            return;
        }
        symbolTable.getValues().forEach((data, current) -> {
            if (current instanceof DataStructValue ds && ds.getFields().containsKey(variable.getName())) {
                ds.set((FieldDefinition) variable, CoercingKt.coerce(value, variable.getType()));
            }
        });
    }

    /**
     * Calls a program with the arguments in order: the configuration's call handler first, then the
     * program the system interface finds, whose entry parameters get the arguments by position.
     */
    public List<Value> callProgram(String programName, LinkedHashMap<String, Value> args) {
        Configuration configuration = MainExecutionContext.INSTANCE.isCreated() ? MainExecutionContext.INSTANCE.getContext().getConfiguration() : null;
        CallProgramHandler handler = configuration == null ? null : configuration.getOptions().getCallProgramHandler();
        List<Value> result = handler == null ? null : handler.getHandleCall().invoke(programName, systemInterface, args);
        if (result != null) {
            return result;
        }
        Program program = systemInterface.findProgram(programName);
        if (program == null) {
            throw new IllegalArgumentException("Program " + programName + " not found");
        }
        LinkedHashMap<String, Value> params = new LinkedHashMap<>();
        List<Value> values = new ArrayList<>(args.values());
        List<ProgramParam> declared = program.params();
        for (int i = 0; i < values.size(); i++) {
            params.put(i < declared.size() ? declared.get(i).getName() : new ArrayList<>(args.keySet()).get(i), values.get(i));
        }
        return program.execute(systemInterface, params);
    }

    void execute(String programName, CompilationUnit compilationUnit, JarikoCallback callback, Map<String, Value> params) {
        for (DataDefinition data : compilationUnit.getDataDefinitions()) {
            if (data.getType() instanceof DataStructureType ds) {
                DataStructValue value = new DataStructValue(ds);
                ds.getFieldDefinitions().forEach(field -> value.set(field, field.getInitialValue()));
                symbolTable.set(data, value);
            } else {
                symbolTable.set(data, data.getInitialValue());
            }
        }
        Configuration configuration = MainExecutionContext.INSTANCE.isCreated() ? MainExecutionContext.INSTANCE.getContext().getConfiguration() : null;
        IMemorySliceStorage storage = configuration == null ? null : configuration.getMemorySliceStorage();
        MemorySliceId memorySliceId = configuration == null ? null : new MemorySliceId(configuration.getDefaultActivationGroupName(), programName);
        if (storage != null) {
            Map<String, Value> kept = storage.load(memorySliceId);
            compilationUnit.getDataDefinitions().stream().filter(data -> kept.containsKey(data.getName()))
                    .forEach(data -> symbolTable.set(data, CoercingKt.coerce(kept.get(data.getName()), data.getType())));
        }
        for (String name : compilationUnit.getEntryParams()) {
            String key = paramKey(params, name);
            if (key != null) {
                DataDefinition data = symbolTable.dataDefinitionByName(name);
                symbolTable.set(data, CoercingKt.coerce(params.get(key), data.getType()));
            }
        }
        callback.getOnInterpreterCreation().invoke(this);
        callback.getOnEnterPgm().invoke(programName, symbolTable);
        Throwable error = null;
        String[] lines = compilationUnit.getSource() == null ? new String[0] : compilationUnit.getSource().split("\\r?\\n", -1);
        try {
            for (Statement statement : compilationUnit.getMain().getStmts()) {
                int line = statement.getPosition().getStart().getLine();
                SourceReference sourceReference = new SourceReference(SourceReferenceType.Program, programName, line, statement.getPosition());
                callback.getOnEnterStatement().invoke(line, sourceReference);
                try {
                    statement.execute(this);
                } catch (RuntimeException e) {
                    callback.getOnError().invoke(new ErrorEvent(e, ErrorEventSource.Interpreter, line, sourceReference, line <= lines.length ? lines[line - 1] : null));
                    throw new IllegalStateException("Program " + programName + " - Issue executing " + statement.getClass().getSimpleName().toUpperCase() + " at line " + line + ". " + e.getMessage(), e);
                }
                if (returned) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            error = e;
            throw e;
        } finally {
            callback.getOnExitPgm().invoke(programName, symbolTable, error);
        }
        compilationUnit.getEntryParams().stream().filter(name -> paramKey(params, name) != null)
                .forEach(name -> params.put(paramKey(params, name), symbolTable.getValues().get(symbolTable.dataDefinitionByName(name))));
        if (storage != null) {
            Map<String, Value> kept = new LinkedHashMap<>();
            boolean lastRecord = indicators.getOrDefault("LR", false);
            compilationUnit.getDataDefinitions().stream()
                    .filter(data -> !compilationUnit.getEntryParams().contains(data.getName()) && !(data.getType() instanceof DataStructureType))
                    .forEach(data -> kept.put(data.getName(), lastRecord ? data.getInitialValue() : symbolTable.getValues().get(data)));
            if (!kept.isEmpty()) {
                storage.store(memorySliceId, kept);
            }
        }
    }

    /** The key of the parameter in the map, names being case-insensitive; null when it is not passed. */
    private static String paramKey(Map<String, Value> params, String name) {
        return params.keySet().stream().filter(key -> key.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static class SymbolTable implements ISymbolTable {
        private final Map<DataDefinition, Value> values = new LinkedHashMap<>();

        @Override
        public Map<DataDefinition, Value> getValues() {
            return values;
        }

        @Override
        public DataDefinition dataDefinitionByName(String name) {
            return values.keySet().stream().filter(data -> data.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }

        @Override
        public void set(DataDefinition data, Value value) {
            values.put(data, value);
        }
    }
}
