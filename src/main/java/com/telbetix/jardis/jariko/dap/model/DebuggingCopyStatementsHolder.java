package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * A copy as a file: where breakpoints are set on it, with the statements of its last inclusion.
 */
public class DebuggingCopyStatementsHolder extends DebuggingSource {
    /**
     * Empty until an inclusion sets it, so canBreak is false until then.
     */
    private List<SourceReference> statements = new ArrayList<>();

    public DebuggingCopyStatementsHolder(Source source, String name, IntSupplier idSupplier) {
        super(source, name, idSupplier);
    }

    @Override
    public List<SourceReference> getStatements() {
        return statements;
    }

    /**
     * Each inclusion replaces the statements; the latest one wins.
     */
    public void setStatements(List<SourceReference> statements) {
        this.statements = statements;
    }
}
