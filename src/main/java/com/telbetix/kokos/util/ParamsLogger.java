package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;

import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Logs the parameters of a program entry at debug level, one per line, in the order the program
 * declares them. The helper is asked for only when debug logging is on.
 */
public class ParamsLogger {
    private final Logger logger;
    private final Supplier<RpgProgramHelper> helperSupplier;

    public ParamsLogger(Logger logger, Supplier<RpgProgramHelper> helperSupplier) {
        this.logger = logger;
        this.helperSupplier = helperSupplier;
    }

    public void logParamsInput(RpgProgramHelper.ProgramEntry entry) {
        log("input", entry);
    }

    public void logParamsOutput(RpgProgramHelper.ProgramEntry entry) {
        log("output", entry);
    }

    private void log(String direction, RpgProgramHelper.ProgramEntry entry) {
        // Returning here, before helperSupplier.get(), means the helper is never obtained when
        // debug logging is off.
        if (!logger.isDebugEnabled()) {
            return;
        }
        helperSupplier.get().getParams().forEach(param -> {
            var value = entry.getValue(param.getName());
            // A parameter missing from the entry is logged as null.
            logger.debug("{} {} = '{}'", direction, param.getName(), value == null ? null : value.asString().getValue());
        });
    }
}
