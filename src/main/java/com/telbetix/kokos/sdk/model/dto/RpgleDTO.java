/*
 * Holds one optional base path, written under the JSON key basePathFunStatistics, and can be built
 * from an Rpgle model object.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.telbetix.kokos.sdk.model.Rpgle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RpgleDTO {

    @JsonProperty("basePathFunStatistics")
    private String basePathFunStatistics = null;

    public String getBasePathFunStatistics() {
        return basePathFunStatistics;
    }

    public void setBasePathFunStatistics(String basePathFunStatistics) {
        this.basePathFunStatistics = basePathFunStatistics;
    }

    /**
     * Jackson and the default field value in AppDTO both use this no-argument constructor, which
     * leaves the path null.
     */
    public RpgleDTO() {
    }

    /** A null source leaves the path null. */
    public RpgleDTO(Rpgle rpgle) {
        if (rpgle != null) {
            this.basePathFunStatistics = rpgle.getBasePathFunStatistics();
        }
    }
}
