/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.parsing.facade.CopyBlocks;

import java.util.ArrayList;
import java.util.List;

/** A parsed program: its declarations and the statements of its main body. */
public class CompilationUnit {
    private final List<DataDefinition> dataDefinitions;
    private final Main main;
    private final transient String source;

    public CompilationUnit(List<DataDefinition> dataDefinitions, List<Statement> statements, String source) {
        this.dataDefinitions = dataDefinitions;
        this.main = new Main(statements);
        this.source = source;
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
