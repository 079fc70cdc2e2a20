/*
 * Fills ${name} placeholders in text templates from a caller-supplied resolver, with helpers that
 * resolve from data cells, JSON nodes or an override map. substituteWithConditionals first keeps
 * or drops ${?name:content} blocks depending on whether name resolves to a non-empty value. It
 * then tidies spacing before the normal substitution.
 */
package com.telbetix.kokos.mcp.server.mappers;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;

import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaceholderUtils {

    /**
     * Captures everything between ${ and the first following }, so a placeholder name cannot
     * contain }.
     */
    static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

    private static final Pattern MULTIPLE_SPACES = Pattern.compile(" {2,}");

    private PlaceholderUtils() {
    }

    public static String substituteWithConditionals(String template, Function<String, String> valueResolver) {
        if (template == null) {
            return "";
        }

        // Conditionals must run first because their blocks may hold ${name} placeholders, which
        // the final pass fills. For example, "f(a ${?x:AND x=${x}} )" with x empty becomes "f(a
        // )", then "f(a)" after the space clean-up. With x = 5 it becomes "f(a AND x=5)".
        String afterConditionals = applyConditionalBlocks(template, valueResolver);
        afterConditionals = MULTIPLE_SPACES.matcher(afterConditionals).replaceAll(" ")
                .replace("( ", "(")
                .replace(" )", ")");

        return substitute(afterConditionals, valueResolver);
    }

    private static String applyConditionalBlocks(String template, Function<String, String> resolver) {
        StringBuilder result = new StringBuilder();
        int i = 0;

        while (i < template.length()) {
            int start = template.indexOf("${?", i);
            if (start == -1) {
                result.append(template, i, template.length());
                break;
            }
            result.append(template, i, start);

            // Everything between "${?" and the first colon is the parameter name, so the name
            // itself cannot contain a colon.
            int colon = template.indexOf(':', start + 3);
            if (colon == -1) {
                // malformed — append the rest unchanged and stop
                result.append(template, start, template.length());
                break;
            }

            String paramName = template.substring(start + 3, colon);

            // Walk forward tracking {} nesting to find the matching closing }
            int depth = 0;
            int blockEnd = -1;
            // Braces opened inside the block, such as those of nested ${name} placeholders, are
            // counted so that only the brace at depth zero ends the block.
            for (int j = colon + 1; j < template.length(); j++) {
                char c = template.charAt(j);
                if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    if (depth == 0) {
                        blockEnd = j;
                        break;
                    }
                    depth--;
                }
            }
            if (blockEnd == -1) {
                // malformed — append the rest unchanged and stop
                result.append(template, start, template.length());
                break;
            }

            // The kept content is appended as it is and scanning resumes after the block, so a
            // ${?...} marker inside the content is not evaluated by this pass.
            String blockContent = template.substring(colon + 1, blockEnd);
            String paramValue = resolver.apply(paramName);
            // A whitespace-only value still counts as present and keeps the block.
            if (paramValue != null && !paramValue.isEmpty()) {
                result.append(blockContent);
            }
            // if empty/null: skip entire block (including the ?paramName: prefix)

            i = blockEnd + 1;
        }

        return result.toString();
    }

    public static String substitute(String template, Function<String, String> valueResolver) {
        if (template == null) {
            return "";
        }

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            String fieldName = matcher.group(1);
            String value = valueResolver.apply(fieldName);
            // quoteReplacement makes $ and \ in the value literal text; a null value becomes an
            // empty string.
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    value != null ? value : ""
            ));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    public static String substituteFromCells(String template,
                                             Map<String, TelbetixDataCell> cells) {
        return substitute(template, fieldName -> {
            TelbetixDataCell cell = cells.get(fieldName);
            // A missing cell or a cell with a null value resolves to null, which substitute turns
            // into an empty string.
            return (cell != null && cell.getValue() != null) ? cell.getValue() : null;
        });
    }

    public static String substituteFromJsonNode(String template, JsonNode node) {
        return substitute(template, fieldName -> resolveFromJsonNode(node, fieldName));
    }

    public static String substituteFromJsonNodeWithOverrides(String template,
                                                              JsonNode node,
                                                              Map<String, String> computedData) {
        return substitute(template, fieldName -> {
            // containsKey is checked rather than a non-null get, so an override mapped to null
            // still wins and yields empty text.
            if (computedData != null && computedData.containsKey(fieldName)) {
                return computedData.get(fieldName);
            }
            return resolveFromJsonNode(node, fieldName);
        });
    }

    private static String resolveFromJsonNode(JsonNode node, String fieldName) {
        if (node == null) {
            return null;
        }
        // Names are looked up as direct fields of the node, not as dotted paths; a JSON null field
        // gives the text "null".
        JsonNode fieldNode = node.path(fieldName);
        return fieldNode.isMissingNode() ? null : fieldNode.asText();
    }
}
