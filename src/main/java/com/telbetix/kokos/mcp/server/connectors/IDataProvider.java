package com.telbetix.kokos.mcp.server.connectors;

/**
 * Interface for data provider implementations.
 * 
 * A data provider is responsible for executing Fun and GraphQL requests
 * and returning the results.
 */
public interface IDataProvider {

    /**
     * Executes a Fun request and returns the result.
     * 
     * @param funRequest Fun expression to be executed
     * @return Execution result as string
     * @throws Exception if request execution fails
     */
    String executeFun(String funRequest) throws Exception;

    /**
     * Executes a GraphQL request and returns the result.
     * 
     * @param query GraphQL query string
     * @return GraphQL result as string
     * @throws Exception if request execution fails
     */
    String callGraphQLEndpoint(String query) throws Exception;
}
