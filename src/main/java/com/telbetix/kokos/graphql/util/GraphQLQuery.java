/*
 * Reads only the query string from a JSON request body; Jackson ignores any other key rather than
 * failing.
 */
package com.telbetix.kokos.graphql.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of a /graphql request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphQLQuery {

    private String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
