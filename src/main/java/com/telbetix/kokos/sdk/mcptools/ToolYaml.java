/*
 * Jackson binding for one tool entry of tools.yaml, ignoring unknown keys at every level. The top
 * level holds plain strings plus two nested objects. Query carries a GraphQL text. Response
 * carries format and message strings, plus a tree kept as an untyped JsonNode whose keys are read
 * later. A key absent from the YAML leaves its field null.
 */
package com.telbetix.kokos.sdk.mcptools;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * One tool of tools.yaml, as written under its capability and tool key: the class that builds it
 * (or none), its name, description and JSON input schema, the FUN template or the GraphQL query it
 * runs, and how its response is shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolYaml {
    private String className;
    private String name;
    private String description;
    /**
     * The schema is kept as a raw string and is not parsed when the YAML is read.
     */
    private String schema;
    /**
     * fun and query are independent fields, and nothing here requires exactly one of them to be
     * set.
     */
    private String fun;
    private Query query;
    private Response response;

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
     * The nested classes are static, so Jackson can create them without an enclosing ToolYaml
     * instance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Query {
        private String graphql;

        public String getGraphql() { return graphql; }
        public void setGraphql(String graphql) { this.graphql = graphql; }
    }

    /**
     * Formats and messages of the response; tree (mime_type, children_field, level_mappings,
     * resource_uri) shapes a TRE response.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        private String format;
        private String errorFormat;
        private String successMessage;
        private String errorMessage;
        private String successResult;
        private String failureMessage;
        /**
         * Kept as a JsonNode, so any structure under tree, such as nested level mappings, is held
         * whole instead of being bound to fixed fields.
         */
        private JsonNode tree;

        public String getFormat() { return format; }
        public void setFormat(String format) { this.format = format; }

        public String getErrorFormat() { return errorFormat; }
        public void setErrorFormat(String errorFormat) { this.errorFormat = errorFormat; }

        public String getSuccessMessage() { return successMessage; }
        public void setSuccessMessage(String successMessage) { this.successMessage = successMessage; }

        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

        public String getSuccessResult() { return successResult; }
        public void setSuccessResult(String successResult) { this.successResult = successResult; }

        public String getFailureMessage() { return failureMessage; }
        public void setFailureMessage(String failureMessage) { this.failureMessage = failureMessage; }

        public JsonNode getTree() { return tree; }
        public void setTree(JsonNode tree) { this.tree = tree; }
    }
}
