/*
 * Writes tab-separated rows to a Writer in a fixed column order. The header line is written first
 * only when isNew is set, and each line is flushed as it is written.
 */
package com.telbetix.kokos.sdk.rpgle.util;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class TsvManager implements AutoCloseable {
    private final PrintWriter writer;
    private final ArrayList<String> headers;

    public TsvManager(Writer writer,
                      ArrayList<String> columns,
                      boolean isNew) {
        this.headers = columns;
        this.writer = new PrintWriter(writer);

        if (isNew) {
            initialize();
        }
    }

    /**
     * Appends a new row to the TSV file.
     * It uses the hashmap as values to ensure the correct column order.
     */
    public void append(HashMap<String, String> newRow) {
        // Values are looked up per header, so extra keys are ignored and a missing key is written
        // as the text null.
        String serialized = String.join("\t", headers.stream()
                .map(newRow::get)
                .toList());

        writer.println(serialized);
        writer.flush();
    }

    private void initialize() {
        writer.println(String.join("\t", headers));
        writer.flush();
    }

    @Override
    public void close() throws Exception {
        // Closing the PrintWriter also closes the Writer given to the constructor.
        writer.close();
    }
}
