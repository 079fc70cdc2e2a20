/*
 * Saves and restores RPG program memory slices in the user's session through SessionDAO, for the
 * interpreter's IMemorySliceStorage contract. store encodes each Value to a string with
 * ValueSerializer and saves the map under a key built from the slice's activation group and
 * program name. load reads that map back and decodes each entry. The open, close and transaction
 * methods do nothing, so each store is written at once and no rollback undoes it.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.rpgparser.interpreter.IMemorySliceStorage;
import com.telbetix.rpgparser.interpreter.MemorySliceId;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.interpreter.serialization.ValueSerializer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgramMemoryStorageManager implements IMemorySliceStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgramMemoryStorageManager.class);
    private final ExecutionContext context;

    /**
     * The first placeholder takes the activation group and the second takes the program name, so
     * group QILE and program MYPGM give program_state_QILE_MYPGM.
     */
    private static final String PROGRAM_MEMORY_CONTEXT_PATTERN = "program_state_%s_%s";

    public ProgramMemoryStorageManager(ExecutionContext context) {
        this.context = context;
    }

    @Override
    public void open() {
        // Do nothing
    }

    @NotNull
    @Override
    public Map<String, Value> load(@NotNull MemorySliceId msi) {
        Map<String, Value> map = new HashMap<>();
        Map<String, String> properties;
        try {
            // A failed read is logged and yields an empty map, so the program starts with no
            // restored variables instead of failing.
            properties = readFromRedis(msi);
        } catch (Exception e) {
            LOGGER.warn("Cannot load from Redis for this reason: ", e);
            return map;
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Value value = ValueSerializer.decode(entry.getValue());
            map.put(entry.getKey(), value);
        }

        return map;
    }

    @Override
    public void beginTrans() {
        // Do nothing
    }

    @Override
    public void store(
            @NotNull MemorySliceId msi,
            Map<String, ? extends Value> map
    ) {
        Map<String, String> properties = new HashMap<>();
        for (Map.Entry<String, ? extends Value> entry : map.entrySet()) {
            // Encoding runs outside the try below, so encoder errors reach the caller, while a
            // failure while saving is only logged.
            properties.put(entry.getKey(), ValueSerializer.encode(entry.getValue()));
        }
        try {
            storeIntoRedis(msi, properties);
        } catch (Exception e) {
            LOGGER.warn("Cannot store to Redis for this reason: ", e);
        }
    }

    @Override
    public void commitTrans() {
        // Do nothing
    }

    @Override
    public void rollbackTrans() {
        // Do nothing
    }

    @Override
    public void close() {
        // Do nothing
    }

    private void storeIntoRedis(MemorySliceId msi, Map<String, String> properties) {
        String sessionContext = String.format(PROGRAM_MEMORY_CONTEXT_PATTERN, msi.getActivationGroup(), msi.getProgramName());
        SessionDAO dao = new SessionDAO(context.getUser());
        // The expiry is the remaining session lifetime in seconds; a session already past expiresAt
        // gives zero or a negative value.
        dao.save(sessionContext, properties, (int) ((context.getUser().getExpiresAt() - new Date().getTime()) / 1000));
    }

    private Map<String, String> readFromRedis(MemorySliceId msi) {
        String sessionContext = String.format(PROGRAM_MEMORY_CONTEXT_PATTERN, msi.getActivationGroup(), msi.getProgramName());
        // A new DAO is built from the context's user on every call, so each read and write uses
        // the user the context holds at that moment.
        SessionDAO dao = new SessionDAO(context.getUser());
        return dao.read(sessionContext);
    }
}
