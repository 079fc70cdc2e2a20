/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import com.telbetix.rpgparser.interpreter.AbstractDataDefinition;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DataStructureType;
import com.telbetix.rpgparser.parsing.facade.CopyBlocks;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

/** A parsed program: its declarations and the statements of its main body. */
public class CompilationUnit {
    private final List<DataDefinition> dataDefinitions;
    private final Main main;
    private final transient String source;
    private final List<String> entryParams;

    public CompilationUnit(List<DataDefinition> dataDefinitions, List<Statement> statements, String source) {
        this(dataDefinitions, statements, source, new ArrayList<>());
    }

    public CompilationUnit(List<DataDefinition> dataDefinitions, List<Statement> statements, String source, List<String> entryParams) {
        this.dataDefinitions = dataDefinitions;
        this.main = new Main(statements);
        this.source = source;
        this.entryParams = entryParams;
    }

    /** The names of the variables of the entry parameter list, in order. */
    public List<String> getEntryParams() {
        return entryParams;
    }

    public DataDefinition getDataDefinition(String name, Function0<? extends DataDefinition> orElse) {
        return dataDefinitions.stream().filter(data -> data.getName().equalsIgnoreCase(name)).findFirst().orElseGet(orElse::invoke);
    }

    /** A variable, or a field of a data structure, by name; null when there is none. */
    public AbstractDataDefinition getDataOrFieldDefinition(String name) {
        for (DataDefinition data : dataDefinitions) {
            if (data.getName().equalsIgnoreCase(name)) {
                return data;
            }
            if (data.getType() instanceof DataStructureType ds) {
                for (AbstractDataDefinition field : ds.getFieldDefinitions()) {
                    if (field.getName().equalsIgnoreCase(name)) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    /** A variable, or a field of a data structure, by name; orElse answers when there is none. */
    public AbstractDataDefinition getAnyDataDefinition(String name, Function0<? extends AbstractDataDefinition> orElse) {
        AbstractDataDefinition found = getDataOrFieldDefinition(name);
        return found != null ? found : orElse.invoke();
    }

    public List<DataDefinition> getDataDefinitions() {
        return dataDefinitions;
    }

    public Main getMain() {
        return main;
    }

    public List<Subroutine> getSubroutines() {
        return new ArrayList<>();
    }

    public List<CompilationUnit> getProcedures() {
        return null;
    }

    public CopyBlocks getCopyBlocks() {
        return new CopyBlocks();
    }

    public String getSource() {
        return source;
    }

    public static class Main {
        private final List<Statement> stmts;

        Main(List<Statement> stmts) {
            this.stmts = stmts;
        }

        public List<Statement> getStmts() {
            return stmts;
        }
    }

    public static class Subroutine {
        private final List<Statement> stmts = new ArrayList<>();

        public List<Statement> getStmts() {
            return stmts;
        }
    }
}
