/*
 * Writes one tab-separated statistics row per call for a fixed FUN value: timestamp, FUN, execute
 * flag, statement count and warnings. append builds a map keyed by the header names and hands it
 * to TsvManager.append, which orders the values by HEADERS.
 */
package com.telbetix.kokos.sdk.rpgle.util;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StatisticsFunTsvManager extends TsvManager {
    public static final String HEADER_TIMESTAMP = "TIMESTAMP";
    public static final String HEADER_FUN = "FUN";
    public static final String HEADER_EXECUTE = "EXECUTE";
    public static final String HEADER_STATEMENTS = "STATEMENTS";
    public static final String HEADER_WARNINGS = "WARNINGS";
    /**
     * A single list shared by all instances, whose order fixes the column order of the header line
     * and of every row.
     */
    private static final ArrayList<String> HEADERS = new ArrayList<>(List.of(
            HEADER_TIMESTAMP,
            HEADER_FUN,
            HEADER_EXECUTE,
            HEADER_STATEMENTS,
            HEADER_WARNINGS
    ));

    private final String fun;

    public StatisticsFunTsvManager(Writer writer,
                                   String fun,
                                   boolean isNew) {
        super(writer, HEADERS, isNew);
        this.fun = fun;
    }

    public void append(boolean executed, Long nStatements, ArrayList<String> warnings) {
        HashMap<String, String> result = new HashMap<>();

        // SimpleDateFormat is built per call because it is not thread-safe; with millisecond Date
        // precision the six-digit fraction is the milliseconds followed by three zero digits.
        result.put(HEADER_TIMESTAMP, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'").format(new Date()));
        result.put(HEADER_FUN, fun);
        result.put(HEADER_EXECUTE, Boolean.toString(executed));
        // A null count is written as the text undefined. Warnings are joined with " - ", so [a, b]
        // becomes a - b, and null warnings give an empty column.
        result.put(HEADER_STATEMENTS, nStatements != null ? String.valueOf(nStatements) : "undefined");
        if (warnings != null) {
            result.put(HEADER_WARNINGS, String.join(" - ", warnings));
        } else {
            result.put(HEADER_WARNINGS, "");
        }

        append(result);
    }

    /**
     * Matches the header line TsvManager writes for a new file.
     */
    public static String getHeadersSerialized() {
        return String.join("\t", HEADERS);
    }
}
