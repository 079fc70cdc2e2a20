/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.ErrorEventSource;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.Statement;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** Runs the statements of one program, one after the other, calling the hooks of the callback. */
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

    void execute(String programName, CompilationUnit compilationUnit, JarikoCallback callback) {
        compilationUnit.getDataDefinitions().forEach(data -> symbolTable.set(data, data.getInitialValue()));
        callback.getOnInterpreterCreation().invoke(this);
        callback.getOnEnterPgm().invoke(programName, symbolTable);
        Throwable error = null;
        try {
            for (Statement statement : compilationUnit.getMain().getStmts()) {
                int line = statement.getPosition().getStart().getLine();
                SourceReference sourceReference = new SourceReference(SourceReferenceType.Program, programName, line, statement.getPosition());
                callback.getOnEnterStatement().invoke(line, sourceReference);
                try {
                    statement.execute(this);
                } catch (RuntimeException e) {
                    callback.getOnError().invoke(new ErrorEvent(e, ErrorEventSource.Interpreter, line, sourceReference));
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
