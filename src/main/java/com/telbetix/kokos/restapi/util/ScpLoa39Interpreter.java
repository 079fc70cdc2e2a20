package com.telbetix.kokos.restapi.util;

import com.telbetix.kokos.restapi.model.ScpLoa39;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses LOA39 script files (SCP_SET/&lt;member&gt;.set).
 * <p>
 * Format (one tag per line, attributes in any order within the line, separated by whitespace):
 *
 * <pre>
 *  ::SEZ Cod="str" Tit="str"
 *  ::SUB Cod="str"
 *  ::A39.SUBMET Value="str"
 *  ...
 *  ::A39.SUBFUN Value="str"
 * </pre>
 * <ul>
 *   <li>{@code ::SEZ} header resets the current sez code</li>
 *   <li>{@code ::SUB} starts a new sub-block associated with the current sez</li>
 *   <li>Each {@code ::SUB} block must contain exactly one {@code ::A39.SUBMET} and one {@code ::A39.SUBFUN}; any other {@code ::}-prefixed line inside a block is silently ignored</li>
 *   <li>{@code #} lines are comments; silently ignored</li>
 * </ul>
 */
public class ScpLoa39Interpreter {

    /**
     * Values are taken verbatim and may not contain a double quote; no escaping is supported.
     */
    private static final Pattern ATTR_PATTERN = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /**
     * Each prefix ends with a space, so a bare tag with no attributes, such as "::SUB", does not
     * match and is treated as an ordinary line.
     */
    private static final String PREFIX_SEZ = "::SEZ ";
    private static final String PREFIX_SUB = "::SUB ";
    private static final String PREFIX_SUBMET = "::A39.SUBMET ";
    private static final String PREFIX_SUBFUN = "::A39.SUBFUN ";

    /**
     * Parse the LOA39 script identified by {@code memberCode}.
     * File SCP_SET/&lt;memberCode&gt;.set is looked up in the application libraries.
     *
     * @param memberCode LOA39 member code (e.g. LOA39_common)
     * @param context execution context from which the application libraries are resolved
     * @throws Exception if the script cannot be found or a structural error is encountered
     */
    public List<ScpLoa39> parse(String memberCode, ExecutionContext context) throws Exception {
        Path filePath = SourceManager.findFilePath(context.getApp().getLibraries(), Paths.get("SCP_SET", memberCode + ".set"));
        if (filePath == null) {
            throw new Exception("LOA39 script not found: " + memberCode + ".set");
        } else {
            // readAllLines decodes as UTF-8 and throws on malformed input.
            return parseLines(memberCode, Files.readAllLines(filePath));
        }
    }

    /**
     * Core parser operating on a line list.
     * @param memberCode LOA39 member code (e.g. LOA39_common)
     * @param lines script lines
     */
    List<ScpLoa39> parseLines(String memberCode, List<String> lines) {
        final List<ScpLoa39> entries = new ArrayList<>();
        String currentSez = null;
        List<String> subBlock = null;
        String subBlockSez = null;

        // Lines are trimmed before prefix checks, so indented tags still match.
        for (String raw : lines) {
            String line = raw.trim();

            if (line.isEmpty()) {
                continue;
            }

            // # lines are comments and are completely ignored
            if (line.startsWith("#")) {
                continue;
            }

            if (line.startsWith(PREFIX_SEZ)) {
                // Flush previous sub-block and update current sez
                if (subBlock != null) {
                    entries.add(buildEntry(memberCode, subBlockSez, subBlock));
                    subBlock = null;
                }
                currentSez = getAttribute(line, "Cod");

            } else if (line.startsWith(PREFIX_SUB)) {
                // Flush previous sub-block and start a new one
                if (subBlock != null) {
                    entries.add(buildEntry(memberCode, subBlockSez, subBlock));
                }
                subBlock = new ArrayList<>();
                subBlock.add(line);
                // The section is captured now, so a later ::SEZ does not change this block; a sub
                // before any ::SEZ gets a null section.
                subBlockSez = currentSez;

            } else if (subBlock != null) {
                // Inside a ::SUB block: collect every line verbatim; validation happens in buildEntry
                subBlock.add(line);
            }
        }
        // Flush last pending sub-block
        if (subBlock != null) {
            // Without this final flush the last sub-block in the file would be lost.
            entries.add(buildEntry(memberCode, subBlockSez, subBlock));
        }
        return entries;
    }

    /**
     * Builds a {@link ScpLoa39} from an accumulated sub-block.
     * The block must contain exactly one {@code ::A39.SUBMET} and exactly one {@code ::A39.SUBFUN}.
     * Any other {@code ::}-prefixed lines are silently ignored.
     */
    private ScpLoa39 buildEntry(String memberCode, String sez, List<String> block) {
        // The first line of a block is always its ::SUB line; a missing Cod gives a null sub code
        // without an error.
        final String subCode = getAttribute(block.getFirst(), "Cod");
        final List<String> submetLines = new ArrayList<>();
        final List<String> subfunLines = new ArrayList<>();

        for (String line : block) {
            if (line.startsWith(PREFIX_SUBMET)) {
                submetLines.add(line);
            } else if (line.startsWith(PREFIX_SUBFUN)) {
                subfunLines.add(line);
            }
        }

        int subMetCountInBlock = 1;
        // One bad block throws and stops the parse of the whole file; entries already built are
        // not returned.
        if (submetLines.size() != subMetCountInBlock) {
            throw new IllegalArgumentException(
                    "Each ::SUB block must contain exactly one ::A39.SUBMET, but found " + submetLines.size() +
                    " in block: " + block.getFirst());
        }
        int subFunCountInBlock = 1;
        if (subfunLines.size() != subFunCountInBlock) {
            throw new IllegalArgumentException(
                    "Each ::SUB block must contain exactly one ::A39.SUBFUN, but found " + subfunLines.size() +
                    " in block: " + block.getFirst());
        }

        return new ScpLoa39(
                memberCode,
                sez,
                subCode,
                getValueAttribute(submetLines.getFirst()),
                getValueAttribute(subfunLines.getFirst()));
    }

    /**
     * Extracts {@code attrName="value"} from a line using regex.
     * Works regardless of attribute order or position within the line.
     */
    private String getAttribute(String line, String attrName) {
        Matcher matcher = ATTR_PATTERN.matcher(line);
        while (matcher.find()) {
            if (matcher.group(1).equals(attrName)) {
                return matcher.group(2);
            }
        }
        // With a repeated attribute the first match wins.
        return null;
    }

    /**
     * Extracts the {@code Value} attribute; throws if it is missing.
     */
    private String getValueAttribute(String line) {
        String value = getAttribute(line, "Value");
        if (value == null) {
            throw new IllegalArgumentException("Attribute \"Value\" not found in line: " + line);
        }
        return value;
    }
}
