package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Map;

/**
 * The interface Telbetix variable callback.
 */
public interface ITelbetixVariableCallback {

    /**
     * Resolve from cache string.
     *
     * @param context the context
     * @param name    the name
     * @return the string
     * @throws Exception the exception
     */
    String resolveFromCache(ExecutionContext context, String name) throws Exception;

    /**
     * Resolve from entity oav map.
     *
     * @param context         the context
     * @param entityType      the entity type
     * @param entityParameter the entity parameter
     * @param entityCode      the entity code
     * @param oavName         the oav name
     * @return the map of resolved variables
     * @throws Exception the exception
     */
    Map<String, String> resolveFromEntityOav(ExecutionContext context, String entityType, String entityParameter, String entityCode, String oavName) throws Exception;

}
