package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.rpgparser.parsing.facade.SourceReference;

/**
 * Told of each statement the debuggee is about to run, with the source it belongs to.
 */
@FunctionalInterface
public interface StatementConsumer {

    /**
     * Called before the line runs; the line belongs to debuggingSource.
     */
    void accept(DebuggingSource debuggingSource, SourceReference line);
}
