package com.telbetix.kokos.entities.model;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ProjectionModel {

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
     * Every entry is treated as included; an empty input gives a single entry with an empty OAV.
     */
    public static List<ProjectionModel> fromLegacyString(String string) {
        // Split the string by ";" and convert each to a ProjectionModel with includeOav set to true for all
        return Arrays.stream(string.split(";"))
                .map(oav -> new ProjectionModel(oav, true))
                .collect(Collectors.toList());
    }

    /**
     * The prefix must be uppercase and the whole string must end with ")". For example,
     * "EXCLUDE(A;B)" gives A and B, both excluded.
     */
    public static List<ProjectionModel> fromString(String string) {
        boolean includeOav;

        if (string.startsWith("INCLUDE(") && string.endsWith(")")) {
            includeOav = true;
        } else if (string.startsWith("EXCLUDE(") && string.endsWith(")")) {
            includeOav = false;
        } else {
            throw new IllegalArgumentException("Invalid string format");
        }

        // Extract the content inside the parentheses
        String content = string.substring(string.indexOf('(') + 1, string.length() - 1);

        // Split the content by ";" and convert each to a ProjectionModel
        return Arrays.stream(content.split(";"))
                .map(oav -> new ProjectionModel(oav, includeOav))
                .collect(Collectors.toList());
    }

    // Method to get a Set of included OAVs
    public static Set<String> getIncludedOavsSet(List<ProjectionModel> projectionList) {
        return projectionList.stream()
                .filter(ProjectionModel::isOavIncluded)
                .map(ProjectionModel::getOav)
                .collect(Collectors.toSet());
    }

    // Method to get a Set of excluded OAVs
    public static Set<String> getExcludedOavsSet(List<ProjectionModel> projectionList) {
        return projectionList.stream()
                .filter(projection -> !projection.isOavIncluded())
                .map(ProjectionModel::getOav)
                .collect(Collectors.toSet());
    }
}
