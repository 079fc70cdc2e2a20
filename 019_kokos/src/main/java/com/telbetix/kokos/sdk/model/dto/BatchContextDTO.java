/*
 * Holds a batch job's identifiers and its progress as a JSON bean, copied field by field from a
 * BatchContext; null identifiers are left out when written.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.BatchContext;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BatchContextDTO {

    public BatchContextDTO() {
    }

    /**
     * Field initializers run before this body wherever they appear in the source, so progress
     * starts at 0 and is then overwritten.
     */
    public BatchContextDTO(BatchContext bc) {
        this.batchJobId = bc.getBatchJobId();
        this.scheduledJobId = bc.getScheduledJobId();
        this.progress = bc.getProgress();
    }

    @JsonProperty("batchJobId")
    private String batchJobId;

    @JsonProperty("scheduledJobId")
    private String scheduledJobId;

    @JsonProperty("progress")
    private int progress = 0;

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
        return this.progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

}
