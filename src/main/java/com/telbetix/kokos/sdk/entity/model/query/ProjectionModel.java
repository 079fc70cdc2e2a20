package com.telbetix.kokos.sdk.entity.model.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ProjectionModel {

    public static final String PROJECTIONS = "PROJECTIONS";

    private static final String INCLUDE = "INCLUDE";
    private static final String EXCLUDE = "EXCLUDE";

    private String oav;
    private boolean includeOav;

    public static String toFunSyntax(List<ProjectionModel> projections) {
        if (projections == null || projections.isEmpty()) {
            return "";
        }
        List<String> include = new ArrayList<>();
        List<String> exclude = new ArrayList<>();

        for (ProjectionModel p : projections) {
            if (p.includeOav) {
                include.add(p.oav);
            } else {
                exclude.add(p.oav);
            }
        }
        // Both groups are always written, even when one is empty, for example
        // PROJECTIONS(INCLUDE(A;B) EXCLUDE()).
        return PROJECTIONS + "(" + INCLUDE + "(" + String.join(";", include) + ") "
                        + EXCLUDE + "(" + String.join(";", exclude) + "))";
    }

    public String getOav() {
        return oav;
    }

    public void setOav(String oav) {
        this.oav = oav;
    }

    @JsonProperty("includeOav")
    public boolean isOavIncluded() {
        return includeOav;
    }

    public void setIncludeOav(boolean includeOav) {
        this.includeOav = includeOav;
    }

    @JsonCreator
    public ProjectionModel(@JsonProperty("oav") String oav,
            @JsonProperty("includeOav") boolean includeOav) {
        this.oav = oav;
        this.includeOav = includeOav;
    }

    public static List<ProjectionModel> parse(String expression) {
        List<ProjectionModel> projectionModels = new ArrayList<>();
        if (expression != null) {
            Map<String, String> args = RegexManager.parseKeyValueBetweenBrackets(expression);
            if (args.containsKey(INCLUDE) && !args.get(INCLUDE).isBlank()) {
                // A comma anywhere in the list makes it the separator; otherwise ';' is used.
                // Entries are kept untrimmed. An empty INCLUDE or EXCLUDE list adds nothing.
                for (String oav : args.get(INCLUDE).contains(",") ? args.get(INCLUDE).split(",") : args.get(INCLUDE).split(";")) {
                    projectionModels.add(new ProjectionModel(oav, true));
                }
            }
            if (args.containsKey(EXCLUDE) && !args.get(EXCLUDE).isBlank()) {
                for (String oav : args.get(EXCLUDE).contains(",") ? args.get(EXCLUDE).split(",") : args.get(EXCLUDE).split(";")) {
                    projectionModels.add(new ProjectionModel(oav, false));
                }
            }
        }
        return projectionModels;
    }

    /**
     * Determines whether the current field/OAV should be included in the materialized result.
     *
     * <p>
     * Projection semantics are whitelist-aware:
     * </p>
     * <ul>
     *     <li>if no projections exist, all fields are allowed</li>
     *     <li>if one or more INCLUDE projections exist, only included OAVs are allowed</li>
     *     <li>if only EXCLUDE projections exist, all fields are allowed except those excluded</li>
     * </ul>
     *
     * @param projections the parsed projection model list
     * @param oavId the OAV identifier to evaluate
     * @return {@code true} when the OAV is readable for the current projection list
     */
    public static boolean shouldIncludeOav(List<ProjectionModel> projections, String oavId) {
        if (projections == null || projections.isEmpty()) {
            return true;
        }

        // A null id is treated as an empty string. Matching trims both sides and ignores case, but
        // getOav() must not be null.
        final String normalized = oavId == null ? "" : oavId.trim();
        final List<ProjectionModel> included = projections.stream().filter(ProjectionModel::isOavIncluded).toList();

        // Once any INCLUDE entry is present, EXCLUDE entries are ignored.
        if (!included.isEmpty()) {
            return included.stream()
                    .anyMatch(p -> p.getOav().trim().equalsIgnoreCase(normalized));
        }

        return projections.stream()
                .filter(p -> !p.isOavIncluded())
                .noneMatch(p -> p.getOav().trim().equalsIgnoreCase(normalized));
    }

    /**
     * Unlike shouldIncludeOav, these sets keep OAVs exactly as stored, without trimming or case
     * folding, and a null list throws.
     */
    public static Set<String> getIncludedOavsSet(List<ProjectionModel> projectionList) {
        return projectionList.stream()
                .filter(ProjectionModel::isOavIncluded).map(ProjectionModel::getOav)
                .collect(Collectors.toSet());
    }

    public static Set<String> getExcludedOavsSet(List<ProjectionModel> projectionList) {
        return projectionList.stream()
                .filter(pm -> !pm.isOavIncluded()).map(ProjectionModel::getOav)
                .collect(Collectors.toSet());
    }

}
