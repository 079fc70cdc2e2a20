/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative.log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Where the native file access sends its events, from a level up. */
public class Logger {
    private final LoggingLevel level;
    private final Function1<LoggingEvent, Unit> sink;

    public Logger(LoggingLevel level, Function1<LoggingEvent, Unit> sink) {
        this.level = level;
        this.sink = sink;
    }

    public LoggingLevel getLevel() {
        return level;
    }

    public Function1<LoggingEvent, Unit> getSink() {
        return sink;
    }
}
