/*
 * Carries batch job identity and progress inside an execution context. Both job ids start null,
 * and under NON_NULL they are left out of written JSON. Progress is a primitive int, so it is
 * always written, as 0 when it was never set.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BatchContextDTO {
    @JsonProperty("batchJobId")
    private String batchJobId;

    @JsonProperty("scheduledJobId")
    private String scheduledJobId;

    @JsonProperty("progress")
    private int progress = 0;

    /**
     * The no-argument constructor lets Jackson create the object before it fills the fields from
     * JSON.
     */
    public BatchContextDTO() {
    }

    public BatchContextDTO(String batchJobId, String scheduledJobId, int progress) {
        this.batchJobId = batchJobId;
        this.scheduledJobId = scheduledJobId;
        this.progress = progress;
    }

    public String getBatchJobId() {
        return batchJobId;
    }

    public void setBatchJobId(String batchJobId) {
        this.batchJobId = batchJobId;
    }

    public String getScheduledJobId() {
        return scheduledJobId;
    }

    public void setScheduledJobId(String scheduledJobId) {
        this.scheduledJobId = scheduledJobId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
