/*
 * Holds the base path for function statistics as a JSON bean, copied from an Rpgle when one is
 * given.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.Rpgle;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RpgleDTO {

    @JsonProperty("basePathFunStatistics")
    private String basePathFunStatistics = null;

    public RpgleDTO() {
    }

    public RpgleDTO(Rpgle rpgle) {
        // A null Rpgle is accepted and leaves the path null, so callers may pass an absent
        // section.
        if (rpgle != null) {
            this.basePathFunStatistics = rpgle.getBasePathFunStatistics();
        }
    }

    public String getBasePathFunStatistics() {
        return this.basePathFunStatistics;
    }

    public void setBasePathFunStatistics(String basePathFunStatistics) {
        this.basePathFunStatistics = basePathFunStatistics;

    }
}
