/*
 * Holds one tool definition as a mutable bean, built from a parsed ToolYaml by from, which also
 * sets the map key and the owning capability. The optional query and response blocks become the
 * immutable nested Query and Response values. The response's tree block is kept as a raw JsonNode.
 * The convenience getters further down read through these optional parts and return null, or a
 * default for some tree fields, when a part is absent.
 */
package com.telbetix.kokos.sdk.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.sdk.mcptools.ToolYaml;

public class McpTool {
    private String key;
    private String capability;
    private String className;
    private String name;
    private String description;
    private String schema;
    private String fun;
    private Query query;
    private Response response;

    /**
     * Copies the scalar fields across and wraps the optional blocks. Key and capability come from
     * the caller because, in the YAML, they are map keys rather than fields of the tool entry.
     */
    public static McpTool from(String key, String capability, ToolYaml t) {
        McpTool tool = new McpTool();
        tool.key = key;
        tool.capability = capability;
        tool.className = t.getClassName();
        tool.name = t.getName();
        tool.description = t.getDescription();
        tool.schema = t.getSchema();
        tool.fun = t.getFun();

        if (t.getQuery() != null) {
            tool.query = new McpTool.Query(t.getQuery().getGraphql());
        }
        // The tree is read only from inside the response block, so a tool without a response never
        // has tree mode enabled.
        if (t.getResponse() != null) {
            tool.response = new McpTool.Response(
                    t.getResponse().getFormat(),
                    t.getResponse().getErrorFormat(),
                    t.getResponse().getSuccessMessage(),
                    t.getResponse().getErrorMessage(),
                    t.getResponse().getSuccessResult(),
                    t.getResponse().getFailureMessage()
            );
            tool.tree = t.getResponse().getTree();
        }

        return tool;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getCapability() { return capability; }
    public void setCapability(String capability) { this.capability = capability; }

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getSchema() { return schema; }
    public void setSchema(String schema) { this.schema = schema; }

    public String getFun() { return fun; }
    public void setFun(String fun) { this.fun = fun; }

    public Query getQuery() { return query; }
    public void setQuery(Query query) { this.query = query; }

    public Response getResponse() { return response; }
    public void setResponse(Response response) { this.response = response; }

    /**
     * Immutable holder for the tool's GraphQL text, which getGraphQLQuery reads through.
     */
    public static class Query {
        private final String graphql;

        public Query(String graphql) {
            this.graphql = graphql;
        }

        public String getGraphql() { return graphql; }
    }

    /**
     * Immutable set of response formats and message texts, copied one-for-one from the YAML
     * response block in constructor order.
     */
    public static class Response {
        private final String format;
        private final String errorFormat;
        private final String successMessage;
        private final String errorMessage;
        private final String successResult;
        private final String failureMessage;

        public Response(String format, String errorFormat, String successMessage, String errorMessage, String successResult, String failureMessage) {
            this.format = format;
            this.errorFormat = errorFormat;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
            this.successResult = successResult;
            this.failureMessage = failureMessage;
        }

        public String getFormat() { return format; }
        public String getErrorFormat() { return errorFormat; }
        public String getSuccessMessage() { return successMessage; }
        public String getErrorMessage() { return errorMessage; }
        public String getSuccessResult() { return successResult; }
        public String getFailureMessage() { return failureMessage; }
    }

    /**
     * The response's tree block (mime_type, children_field, level_mappings, resource_uri), or null.
     */
    private JsonNode tree;

    /**
     * These accessors return null instead of throwing when the query or response block was
     * missing.
     */
    public String getGraphQLQuery() { return query != null ? query.getGraphql() : null; }

    public String getResponseFormat() { return response != null ? response.getFormat() : null; }

    public String getErrorResponseFormat() { return response != null ? response.getErrorFormat() : null; }

    public String getSuccessMessage() { return response != null ? response.getSuccessMessage() : null; }

    public String getErrorMessage() { return response != null ? response.getErrorMessage() : null; }

    /**
     * Only an object node counts. A missing tree, or one given as a scalar or array, disables
     * every tree getter, and they fall back to their defaults.
     */
    public boolean isTreeEnabled() { return tree != null && tree.isObject(); }

    /**
     * Example: with tree {mime_type: text/plain}, this returns text/plain, the children field
     * falls back to children and the resource URI to null.
     */
    public String getTreeMimeType() { return treeText("mime_type", "application/json"); }

    public String getTreeChildrenField() { return treeText("children_field", "children"); }

    /**
     * May still be null when the tree exists but has no level_mappings entry, because JsonNode.get
     * returns null for an absent field.
     */
    public JsonNode getTreeLevelMappings() { return isTreeEnabled() ? tree.get("level_mappings") : null; }

    public String getTreeResourceUri() { return treeText("resource_uri", null); }

    private String treeText(String field, String fallback) {
        // hasNonNull treats an explicit null like an absent field, so both give the fallback;
        // values that are present are converted with asText.
        return isTreeEnabled() && tree.hasNonNull(field) ? tree.get(field).asText() : fallback;
    }
}
