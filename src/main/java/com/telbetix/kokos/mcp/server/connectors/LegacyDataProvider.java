/*
 * Sends Fun expressions and GraphQL queries to a remote HTTP API as hand-built JSON POST bodies,
 * authenticating with a bearer token from Utilities. The target URL joins the configurable base
 * url, the app name and an API version. resolveApiVersion takes that version from the current
 * request context and falls back to this instance's value. Only a 200 status returns the body;
 * other statuses and transport failures surface as a wrapped Exception.
 */
package com.telbetix.kokos.mcp.server.connectors;

import com.telbetix.kokos.mcp.server.http.context.HttpRequestContext;
import com.telbetix.kokos.mcp.server.utils.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class LegacyDataProvider implements IDataProvider {

    /**
     * One client is shared by every instance, so connections can be reused across calls.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    private static final String ENTRYPOINT_FUN = "/%s/fun";
    private static final String ENTRYPOINT_GRAPHQL = "/%s/graphql";
    private static final String DEFAULT_API_VERSION = "v2";
    private static final String HEADER_ACCEPT = "application/telbetix-json";
    private static final String HEADER_CONTENT_TYPE = "application/json";
    private String url = "https://data-provider.example";
    /**
     * Used only when HttpRequestContext carries no version; see resolveApiVersion.
     */
    private String apiVersion = DEFAULT_API_VERSION;

    public LegacyDataProvider() {
    }

    public LegacyDataProvider(final String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    @Override
    public String executeFun(String funRequest) throws Exception {
        // The normalized text is placed between literal quotes in the body below, so it must
        // already be valid inside a JSON string.
        String normalizedFunRequest = Utilities.normalizeForJson(funRequest);

        try {
            // Example: with no request-context version and the default "v2", the URI is url +
            // "/api/" + app + "/v2/fun".
            var request = HttpRequest.newBuilder()
                    .uri(URI.create(getUrl() + "/api/" + Utilities.getApp()
                            + String.format(ENTRYPOINT_FUN, resolveApiVersion())))
                    .headers("accept", HEADER_ACCEPT, "Authorization", "Bearer " + Utilities.getToken(),
                            "Content-Type", HEADER_CONTENT_TYPE)
                    .POST(HttpRequest.BodyPublishers.ofString("{\"fun\":\"" + normalizedFunRequest + "\"}")).build();

            var response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

            // Any status other than 200 is treated as a failure, including other 2xx codes such as
            // 201 or 204.
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return response.body();
            }

            throw new IOException("HTTP request failed with status code: " + response.statusCode() + ", response: "
                    + response.body());
        } catch (IOException | InterruptedException e) {
            // Both the non-200 IOException thrown above and transport errors end up here. Callers
            // therefore see one Exception type, whose message carries the status and body when the
            // server answered.
            throw new Exception("Error calling Fun endpoint: " + e.getMessage(), e);
        }
    }

    @Override
    public String callGraphQLEndpoint(String query) throws Exception {
        String normalizedQuery = Utilities.normalizeForJson(query);

        try {
            var request = HttpRequest.newBuilder()
                    .uri(URI.create(getUrl() + "/api/" + Utilities.getApp()
                            + String.format(ENTRYPOINT_GRAPHQL, resolveApiVersion())))
                    .headers("accept", HEADER_ACCEPT, "Authorization", "Bearer " + Utilities.getToken(),
                            "Content-Type", HEADER_CONTENT_TYPE)
                    .POST(HttpRequest.BodyPublishers.ofString("{\"query\":\"" + normalizedQuery + "\"}")).build();

            var response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return response.body();
            }

            throw new IOException("HTTP request failed with status code: " + response.statusCode() + ", response: "
                    + response.body());
        } catch (IOException | InterruptedException e) {
            throw new Exception("Error calling GraphQL endpoint: " + e.getMessage(), e);
        }
    }

    private String resolveApiVersion() {
        String contextVersion = HttpRequestContext.getApiVersion();
        // A null context version means no per-request value is set. The instance field, "v2"
        // unless changed, is used instead.
        return contextVersion != null ? contextVersion : apiVersion;
    }
}
