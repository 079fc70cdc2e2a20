package com.telbetix.kokos.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the API of a /COPY from its scp.cfg member ({@code <COPY>.cfg} of SCP_CFG): one field a line,
 * {@code ::API.I Cod="IDA8IA"} for an input field and {@code ::API.E Cod="EDA8OA"} for an output one;
 * blank lines and lines starting with '*' are comments.
 */
public class ScpCfgParser {

    /**
     * The code must be double-quoted, with at least one character and no quote inside, and text
     * after it is ignored. So `::API.I Cod="IDA8IA" Len=10` gives the input "IDA8IA".
     */
    private static final Pattern FIELD = Pattern.compile("^::API\\.([IE])\\s+Cod=\"([^\"]+)\".*$");

    /** Opens a member of SCP_CFG by its file name. */
    @FunctionalInterface
    public interface SchReaderFunction {
        Reader open(String fileName) throws IOException;
    }

    /** The input and output fields of a copy, in the order of the member. */
    public record ApiFields(List<String> inputs, List<String> outputs) {
    }

    public static ApiFields parseApiFields(String copyName, SchReaderFunction reader) throws IOException {
        List<String> inputs = new ArrayList<>();
        List<String> outputs = new ArrayList<>();
        // The member is closed by the try, even when a line is rejected.
        try (BufferedReader lines = new BufferedReader(reader.open(copyName + ".cfg"))) {
            String line;
            while ((line = lines.readLine()) != null) {
                // Lines are trimmed first, so indented comments and lines of only spaces are
                // skipped.
                line = line.trim();
                if (line.isEmpty() || line.startsWith("*")) {
                    continue;
                }
                Matcher m = FIELD.matcher(line);
                // Any other line fails the whole parse instead of being skipped.
                if (!m.matches()) {
                    throw new IOException("Invalid scp.cfg line of " + copyName + ": " + line);
                }
                (m.group(1).equals("I") ? inputs : outputs).add(m.group(2));
            }
        }
        return new ApiFields(inputs, outputs);
    }
}
