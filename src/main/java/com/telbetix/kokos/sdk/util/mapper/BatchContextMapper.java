/*
 * Converts statically between BatchContext, BatchContextDTO and a string map keyed by the three
 * constants. Both fromDTO overloads start from a new BatchContext and leave it at its defaults
 * when given null. toDTO and toPropertiesDTO copy all three values outward, and the map written by
 * toPropertiesDTO can be read back by the map overload of fromDTO.
 */
package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.dto.BatchContextDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between BatchContext and its two DTO shapes: BatchContextDTO and a string map.
 */
public final class BatchContextMapper {

    /**
     * These keys are shared by toPropertiesDTO and the map overload of fromDTO, so renaming one
     * changes both sides at once.
     */
    public static final String BATCH_JOB_ID_KEY = "batchJobId";
    public static final String SCHEDULED_JOB_ID_KEY = "scheduledJobId";
    public static final String PROGRESS_KEY = "progress";

    private BatchContextMapper() {
    }

    /**
     * A missing DTO gives an empty batch context (not a batch run).
     */
    public static BatchContext fromDTO(BatchContextDTO dto) {
        BatchContext batchContext = new BatchContext();
        if (dto != null) {
            batchContext.setBatchJobId(dto.getBatchJobId());
            batchContext.setScheduledJobId(dto.getScheduledJobId());
            batchContext.setProgress(dto.getProgress());
        }
        return batchContext;
    }

    public static BatchContext fromDTO(Map<String, String> properties) {
        BatchContext batchContext = new BatchContext();
        if (properties != null) {
            // A missing key gives a null id, because Map.get returns null for it.
            batchContext.setBatchJobId(properties.get(BATCH_JOB_ID_KEY));
            batchContext.setScheduledJobId(properties.get(SCHEDULED_JOB_ID_KEY));
            String progress = properties.get(PROGRESS_KEY);
            // A missing or blank progress gives 0. Any other value goes to Integer.parseInt
            // without a catch, so "50" gives 50, while "abc" or " 50" throws
            // NumberFormatException.
            batchContext.setProgress(progress != null && !progress.isBlank() ? Integer.parseInt(progress) : 0);
        }
        return batchContext;
    }

    /**
     * Unlike fromDTO, this method has no null check, so a null batchContext throws
     * NullPointerException.
     */
    public static BatchContextDTO toDTO(BatchContext batchContext) {
        return new BatchContextDTO(batchContext.getBatchJobId(), batchContext.getScheduledJobId(), batchContext.getProgress());
    }

    public static Map<String, String> toPropertiesDTO(BatchContext batchContext) {
        Map<String, String> properties = new HashMap<>();
        properties.put(BATCH_JOB_ID_KEY, batchContext.getBatchJobId());
        properties.put(SCHEDULED_JOB_ID_KEY, batchContext.getScheduledJobId());
        // Progress is written as decimal text, for example 50 becomes "50", which the parse in the
        // map overload of fromDTO reads back unchanged.
        properties.put(PROGRESS_KEY, Integer.toString(batchContext.getProgress()));
        return properties;
    }
}
