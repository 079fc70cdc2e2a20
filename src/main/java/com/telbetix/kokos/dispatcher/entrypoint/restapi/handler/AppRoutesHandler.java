package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

/**
 * Handler for serving application route pages with template variable resolution.
 * Supports route paths of the form:
 * /app/{appId}/authentication
 *
 * Handles ${params.app} variable for both patterns:
 * - /app/KOKOS/authentication → ${params.app} = "KOKOS"
 * - /app/authentication → ${params.app} = ""
 */
public class AppRoutesHandler extends Handler.Abstract {
    /**
     * Captures names made of letters, digits, underscores and dots, so ${params.app} and
     * ${query.x} match but ${a-b} is left as literal text.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([a-zA-Z0-9_.]+)}");
    private static final String ROUTES_BASE_PATH = "app_routes";

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        // Null when the third path segment is missing or is the route name itself, as in
        // /app/authentication.
        String applicationId = extractApplicationId(request);

        // Determine the page file path relative to base path
        String resourcePath = getPageRelativePath(request, applicationId);

        // Build context variables for template resolution
        Map<String, String> variables = new HashMap<>();
        variables.put("params.app", applicationId != null ? applicationId : "");

        // Add query parameters
        Fields query = Request.extractQueryParameters(request);
        // Each query name gets a "query." prefix; only the first value of a repeated parameter is
        // kept.
        for (String queryParam : query.getNames()) {
            variables.put("query." + queryParam, query.getValue(queryParam));
        }

        // A missing classpath resource yields null rather than an exception, which is turned into
        // a 404 with an empty body.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                response.setStatus(404);
                callback.succeeded();
                return true;
            }

            // The bytes are sent as-is; only HTML pages are decoded as UTF-8 for the template.
            byte[] content = in.readAllBytes();
            String contentType = URLConnection.guessContentTypeFromName(resourcePath);

            // Apply template resolution only for HTML files
            if (resourcePath.endsWith(".html")) {
                // Non-HTML files keep literal ${...} sequences untouched.
                content = resolveTemplate(new String(content, StandardCharsets.UTF_8), variables).getBytes(StandardCharsets.UTF_8);
            }

            // Set response
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            response.setStatus(200);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
            response.write(false, ByteBuffer.wrap(content), callback);

            return true;

        } catch (Exception e) {
            // Reached only if an exception occurs before the response is committed; the status
            // cannot change after the write has started.
            response.setStatus(500);
            byte[] errorMsg = "Internal server error".getBytes(StandardCharsets.UTF_8);
            response.write(false, ByteBuffer.wrap(errorMsg), callback);
        }
        return true;
    }

    /**
     * Extracts the applicationId from the request URI if present.
     * Pattern: /app/{appId}/authentication → appId
     * Pattern: /app/authentication → null (defaults to empty string in context)
     */
    private static String extractApplicationId(Request request) {
        String path = request.getHttpURI().getPath();

        // Split path into segments
        // Example: /app/KOKOS/authentication → ["", "app", "KOKOS", "authentication"]
        String[] parts = path.split("/");


        // parts[0] = "", parts[1] = "app", parts[2] = appId (if present), ...
        if (parts.length >= 3) {
            // With /app/KOKOS/authentication this is "KOKOS"; with /app/authentication it is
            // "authentication", which the check below rejects.
            String potentialAppId = parts[2];

            // Check if this is a known route path (not an application ID)
            if (!isKnownRoutePath(potentialAppId)) {
                return potentialAppId;
            }
        }

        // Default: no applicationId in path (will use empty string)
        return null;
    }

    /**
     * Checks if a path segment is a known route path rather than an application ID.
     *
     * @param pathSegment The path segment to check
     * @return true if it's a known route path, false if it could be an applicationId
     */
    private static boolean isKnownRoutePath(String pathSegment) {
        // Only "authentication" counts as a route, so any other second segment is taken as an
        // application id.
        return "authentication".equals(pathSegment);
    }

    /**
     * Returns the page file path relative to the base static resource path.
     * Handles three cases:
     * 1. With applicationId in path: /app/KOKOS/authentication → {ROUTES_BASE_PATH}/authentication/index.html
     * 2. Without applicationId: /app/authentication → {ROUTES_BASE_PATH}/authentication/index.html
     * 3. Direct file access: /app/KOKOS/authentication/style.css → {ROUTES_BASE_PATH}/authentication/style.css
     *
     * @param request The HTTP request
     * @param applicationId The extracted applicationId (may be null)
     * @return Relative path to the page file
     */
    private static String getPageRelativePath(Request request, String applicationId) {
        String path = request.getHttpURI().getPath();

        // Remove applicationId from path if it was extracted
        // This handles: /app/KOKOS/auth → /app/auth
        if (applicationId != null) {
            // Only the segment after "/app" goes; an id such as "auth" leaves "/authentication" whole.
            path = path.replaceFirst("^/app/" + Pattern.quote(applicationId), "/app");
        }
        // Only the leading "/app" goes, not one inside a later segment such as "/apple".
        path = path.replaceFirst("^/app", "");

        // For "/app/KOKOS/authentication/" the path becomes "/authentication/", which resolves to
        // app_routes/authentication/index.html.
        if (path.endsWith("/")) {
            // Directory access: add index.html
            // Example: /authentication/ → app_routes/authentication/index.html
            path = path + "index.html";
        } else {
            // Paths without a file extension are served as their index.html
            // Example: /authentication/oauth2/authorize → app_routes/authentication/oauth2/authorize/index.html
            if (!hasExtension(path)) {
                path = path + "/index.html";
            }
        }
        // The path starts with "/" at this point, so the result reads
        // "app_routes/authentication/index.html".
        return ROUTES_BASE_PATH + path;
    }

    /**
     * <p>Quick but reliable check - *Checks for a dot after the last slash*
     * <br>
     * this correctly handles paths like /my.folder/resource</p>
     */
    private static boolean hasExtension(String filePath) {
        if (filePath == null || filePath.isEmpty()) return false;

        int lastSlash = filePath.lastIndexOf('/');
        // For "/my.folder/resource" the dot is at 3 and the slash at 10, so no extension is found;
        // a trailing dot as in "/file." also counts as none.
        int lastDot = filePath.lastIndexOf('.');

        // Ok if we have a dot and the dot comes after the last slash
        return lastDot > lastSlash && lastDot < filePath.length() - 1;
    }

    /**
     * Resolves template variables in the content.
     * Variables are in the format ${variable.name} and are replaced with values from context.
     *
     * @param templateContent The HTML template content
     * @param variables Map of variable names to values (e.g., "params.app" -> "KOKOS")
     * @return Resolved HTML content
     */
    public static String resolveTemplate(String templateContent, Map<String, String> variables) {
        Matcher matcher = VARIABLE_PATTERN.matcher(templateContent);
        StringBuilder resolvedContent = new StringBuilder();

        while (matcher.find()) {
            String key = matcher.group(1);
            // A key that is present but mapped to null falls back to "" in the null check below.
            String value = variables.getOrDefault(key, "");
            // Unknown or null variables resolve to an empty string
            matcher.appendReplacement(resolvedContent, Matcher.quoteReplacement(escapeHtml(value != null ? value : "")));
        }

        matcher.appendTail(resolvedContent);
        return resolvedContent.toString();
    }

    /**
     * Escapes the five characters significant in HTML text and quoted attributes, so values from
     * the URL or query cannot inject markup.
     */
    private static String escapeHtml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
