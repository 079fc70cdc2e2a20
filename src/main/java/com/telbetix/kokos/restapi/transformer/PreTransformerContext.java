/*
 * Immutable holder handed to PreTransformer.pre. ActionFunBuilder passes the parsed body, which is
 * null when the body could not be parsed as JSON, and the action's transformerPreVar map, which
 * may be null.
 */
package com.telbetix.kokos.restapi.transformer;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class PreTransformerContext {

    private final JsonNode bodyNode;
    private final Map<String, String> vars;

    public PreTransformerContext(JsonNode bodyNode, Map<String, String> vars) {
        this.bodyNode = bodyNode;
        this.vars = vars;
    }

    public JsonNode getBodyNode() {
        return bodyNode;
    }

    public Map<String, String> getVars() {
        return vars;
    }
}
