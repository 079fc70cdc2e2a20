/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative.log;

public enum LoggingLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
