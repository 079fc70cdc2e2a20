/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.util.Map;

/** Where the interpreter keeps the variables of programs that return without *INLR on. */
public interface IMemorySliceStorage extends AutoCloseable {

    void open();

    Map<String, Value> load(MemorySliceId memorySliceId);

    void beginTrans();

    void store(MemorySliceId memorySliceId, Map<String, ? extends Value> values);

    void commitTrans();

    void rollbackTrans();

    @Override
    void close();
}
