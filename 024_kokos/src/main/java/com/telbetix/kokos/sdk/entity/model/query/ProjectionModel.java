/*
 * Builds include/exclude projections of OAV ids from a request's input text and decides whether a
 * given OAV passes them. fromFun unwraps an INPUT(...) block and hands the rest to
 * parseProjectionExpression. That method checks keywords in a fixed order (a wrapper key, INCLUDE,
 * EXCLUDE, legacy Ele, INPUT), recursing into wrappers, and the first keyword whose value is found
 * decides the result. INCLUDE and EXCLUDE content goes through fromString, and Ele content goes
 * through fromLegacyString.
 */
package com.telbetix.kokos.sdk.entity.model.query;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ProjectionModel {
    /**
     * The (^|\W) prefix counts a keyword only at the start of the text or after a non-word
     * character, so "XINCLUDE(" does not match.
     */
    private static final String INPUT_EXPRESSION = "(^|\\W)INPUT\\(";
    private static final String TELBETIX_OAV_EXPRESSION = "(^|\\W)SmeupOav\\(";
    private static final String INCLUDE_EXPRESSION = "(^|\\W)INCLUDE\\(";
    private static final String EXCLUDE_EXPRESSION = "(^|\\W)EXCLUDE\\(";
    private static final String LEGACY_EXPRESSION = "(^|\\W)Ele\\(";
    private static final String INCLUDE_FULL_EXPRESSION = "^INCLUDE\\((.*)\\)$";
    private static final String EXCLUDE_FULL_EXPRESSION = "^EXCLUDE\\((.*)\\)$";
    private static final String CONDITION_DELIMITER = ";";
    private static final String TELBETIX_OAV_KEY = "TelbetixOav";
    private static final String INCLUDE = "INCLUDE";
    private static final String INCLUDE_OPENING = "INCLUDE(";
    private static final String CLOSING_BRAKET = ")";
    private static final String EXCLUDE = "EXCLUDE";
    private static final String EXCLUDE_OPENING = "EXCLUDE(";
    private static final String LEGACY_ELE = "Ele";
    private static final String INPUT = "INPUT";
    String oav;
    boolean includeOav;

    public String getOav() {
        return oav;
    }

    public void setOav(String oav) {
        this.oav = oav;
    }

    public boolean isOavIncluded() {
        return includeOav;
    }

    public void setIncludeOav(boolean includeOav) {
        this.includeOav = includeOav;
    }

    public ProjectionModel(String oav, boolean includeOav) {
        this.oav = oav;
        this.includeOav = includeOav;
    }

    /**
     * Creates projection list from previous projection format (ELE field)
     *
     * @param string from ELE field of a request
     * @return new instance of {@link ProjectionModel} list
     */
    public static List<ProjectionModel> fromLegacyString(String string) {
        // Every legacy entry is an include. Null or blank input gives an immutable empty list.
        if (string == null || string.isBlank()) return Collections.emptyList();

        return Arrays.stream(string.split(CONDITION_DELIMITER))
                .map(String::trim)
                .filter(oav -> !oav.isEmpty())
                .map(oav -> new ProjectionModel(oav, true))
                .collect(Collectors.toList());
    }

    /**
     * Creates projection list from INCLUDE or EXCLUDE string
     *
     * @param string containing projection conditions
     * @return new instance of {@link ProjectionModel} list
     */
    public static List<ProjectionModel> fromString(String string) {
        // The trimmed string must be entirely INCLUDE(...) or EXCLUDE(...), or
        // IllegalArgumentException is thrown.
        if (string == null) throw new IllegalArgumentException("Invalid string format");
        string = string.trim();

        // Extract condition list
        Pattern pattern = Pattern.compile(INCLUDE_FULL_EXPRESSION);
        Matcher matcher = pattern.matcher(string);

        boolean includeOav;
        String content;

        // The greedy (.*) runs to the last ")", so nested parentheses stay inside the content.
        // INCLUDE is tried first.
        if (matcher.find()) {
            includeOav = true;
            content = matcher.group(1);
        } else {
            pattern = Pattern.compile(EXCLUDE_FULL_EXPRESSION);
            matcher = pattern.matcher(string);
            if (!matcher.find()) {
                throw new IllegalArgumentException("Invalid string format");
            }
            includeOav = false;
            content = matcher.group(1);
        }

        // Entries are trimmed and empty ones are dropped. For example, "INCLUDE(A; ;B)" gives A
        // and B, both included.
        return Arrays.stream(content.split(CONDITION_DELIMITER))
                .map(String::trim)
                .filter(oav -> !oav.isEmpty())
                .map(oav -> new ProjectionModel(oav, includeOav))
                .collect(Collectors.toList());
    }

    /**
     * Creates projection list from fun
     *
     * @param f fun of request
     * @return new instance of {@link ProjectionModel} list
     */
    public static List<ProjectionModel> fromFun(Fun f) {
        // A missing fun or blank input means no projection, which shouldIncludeOav treats as
        // allowing every OAV.
        if (f == null || f.getINPUT() == null || f.getINPUT().isBlank()) {
            return List.of();
        }

        String rawInput = f.getINPUT().trim();

        Pattern pattern = Pattern.compile(INPUT_EXPRESSION);
        Matcher matcher = pattern.matcher(rawInput);

        if (matcher.find()) {
            String inputContent = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(rawInput, INPUT);
            // If no INPUT value can be extracted even though the keyword is present, the whole raw
            // input is parsed instead.
            return parseProjectionExpression(inputContent != null ? inputContent : rawInput);
        } else {
            return parseProjectionExpression(rawInput);
        }
    }

    /**
     * Parses a projection expression string and extracts projection models
     * Handles both legacy (Ele) and new (INCLUDE/EXCLUDE) formats
     *
     * @param expression String containing the projection expression
     * @return List of ProjectionModel objects
     */
    private static List<ProjectionModel> parseProjectionExpression(String expression) {
        if (expression == null || expression.isBlank()) return List.of();

        String normalized = expression.trim();

        Pattern pattern = Pattern.compile(TELBETIX_OAV_EXPRESSION);
        Matcher matcher = pattern.matcher(normalized);

        // A wrapper value is parsed again recursively, so nested layers are peeled one at a time.
        // If the value cannot be extracted, the checks fall through to the next keyword.
        if (matcher.find()) {
            String telbetixOavValue = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(normalized, TELBETIX_OAV_KEY);
            if (telbetixOavValue != null) return parseProjectionExpression(telbetixOavValue);
        }

        pattern = Pattern.compile(INCLUDE_EXPRESSION);
        matcher = pattern.matcher(normalized);

        if (matcher.find()) {
            String includeValue = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(normalized, INCLUDE);
            // The value is wrapped again in INCLUDE(...) so that fromString can parse it and set
            // the include flag. Because INCLUDE is checked before EXCLUDE, text containing both
            // yields only the included entries.
            if (includeValue != null) return fromString(INCLUDE_OPENING + includeValue + CLOSING_BRAKET);
        }

        pattern = Pattern.compile(EXCLUDE_EXPRESSION);
        matcher = pattern.matcher(normalized);

        if (matcher.find()) {
            String excludeValue = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(normalized, EXCLUDE);
            if (excludeValue != null) return fromString(EXCLUDE_OPENING + excludeValue + CLOSING_BRAKET);
        }

        pattern = Pattern.compile(LEGACY_EXPRESSION);
        matcher = pattern.matcher(normalized);

        if (matcher.find()) {
            String legacyValue = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(normalized, LEGACY_ELE);
            if (legacyValue != null) return fromLegacyString(legacyValue);
        }

        pattern = Pattern.compile(INPUT_EXPRESSION);
        matcher = pattern.matcher(normalized);

        if (matcher.find()) {
            String inputValue = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(normalized, INPUT);
            if (inputValue != null) return parseProjectionExpression(inputValue);
        }

        // No recognised keyword gives an immutable empty list.
        return List.of();
    }

    /**
     * Utility method to check if a specific OAV should be included based on projections
     *
     * @param projections list of projection models
     * @param oavId the OAV identifier to check
     * @return true if the OAV should be included, false if it should be excluded
     */
    public static boolean shouldIncludeOav(List<ProjectionModel> projections, String oavId) {
        // An empty or null projection list allows everything.
        if (projections == null || projections.isEmpty()) return true;
        String normalized = oavId == null ? "" : oavId.trim();
        List<ProjectionModel> included = projections.stream()
                .filter(ProjectionModel::isOavIncluded)
                .toList();
        // If there is any include entry, only those OAVs pass and exclude entries are ignored.
        // Otherwise an OAV passes unless it is excluded. Matching trims both sides and ignores
        // case. For example, with [A included, B excluded], "a" is true and "C" is false; with
        // only [B excluded], "C" is true.
        if (!included.isEmpty()) {
            return included.stream().anyMatch(p -> p.getOav().trim().equalsIgnoreCase(normalized));
        } else {
            return projections.stream().filter(p -> !p.isOavIncluded())
                    .noneMatch(p -> p.getOav().trim().equalsIgnoreCase(normalized));
        }
    }

    /**
     * Unlike shouldIncludeOav, the ids are kept untrimmed and with their case, so duplicates
     * collapse only when they match exactly.
     */
    public static Set<String> getIncludedOavsSet(List<ProjectionModel> projectionList){
        return projectionList.stream()
                .filter(ProjectionModel::isOavIncluded)
                .map(ProjectionModel::getOav)
                .collect(Collectors.toSet());
    }

    public static Set<String> getExcludedOavsSet(List<ProjectionModel> projectionList){
        return projectionList.stream()
                .filter((ProjectionModel pm) -> !pm.isOavIncluded())
                .map(ProjectionModel::getOav)
                .collect(Collectors.toSet());
    }
}
