/*
 * Models one inclusion of a copy inside a running program. The constructor takes the program's
 * symbol table and interpreter core, so variables and indicators read through this copy are the
 * program's own. Statements are fixed at creation, while breakpoints come from the holder once one
 * is set.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.List;
import java.util.function.IntSupplier;

/**
 * A copy as included by one program: it runs with the program's variables, and its breakpoints are
 * those set on the copy.
 */
public class DebuggingCopyInProgram extends DebuggingSource {
    private final DebuggingProgram parentProgram;
    private final List<SourceReference> statements;
    private DebuggingCopyStatementsHolder statementsHolder;

    public DebuggingCopyInProgram(Source source, String name, IntSupplier idSupplier, DebuggingProgram parentProgram, List<SourceReference> statements) {
        super(source, name, idSupplier);
        this.parentProgram = parentProgram;
        this.statements = statements;
        this.symbolTable = parentProgram.symbolTable;
        this.interpreterCore = parentProgram.interpreterCore;
    }

    public DebuggingProgram getParentProgram() {
        return parentProgram;
    }

    @Override
    public List<SourceReference> getStatements() {
        return statements;
    }

    @Override
    public List<SourceReference> getBreakpoints() {
        // Before a holder is set, this object's own list is used, and it is empty until filled.
        return statementsHolder != null ? statementsHolder.getBreakpoints() : super.getBreakpoints();
    }

    public void setStatementsHolder(DebuggingCopyStatementsHolder statementsHolder) {
        this.statementsHolder = statementsHolder;
    }
}
