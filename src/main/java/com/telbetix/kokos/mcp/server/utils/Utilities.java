/*
 * Static helpers that hold process-wide authentication settings and resolve the caller's identity
 * for the current request. A token and an app name set through the setters take precedence.
 * Otherwise values come from HttpRequestContext, either by decoding the bearer JWT or, when V3
 * headers are present, by parsing the auth headers. getExecutionContext picks the source, builds
 * the context through CallerUtils, using the app map only if initApps was called, and stamps the
 * API version. Two standalone helpers do a recursive JSON merge and escape strings for embedding
 * in JSON text.
 */
package com.telbetix.kokos.mcp.server.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telbetix.kokos.mcp.server.http.context.HttpRequestContext;
import com.telbetix.kokos.sdk.caller.CallerUtils;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities {

    private static final Logger LOGGER = LoggerFactory.getLogger(Utilities.class);
    /**
     * Configured so that serializing the execution context for the debug log does not fail on
     * beans without properties or on self references.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.FAIL_ON_SELF_REFERENCES, false);
    /**
     * These static fields are shared by every caller; once a token or app is set, it overrides the
     * per-request values for all later calls.
     */
    private static String standaloneToken;
    private static String standaloneApp;
    private static Map<String, App> appsMap;

    /**
     * Claim keys are looked up through name(), so the JWT must carry claims named exactly
     * "USERNAME", "APP" and so on.
     */
    public static enum Claims {
        SESSION_ID, USERNAME, APP, DEVICE, PROPERTIES, TOKEN_TYPE
    }

    public static void initApps(Map<String, App> apps) {
        appsMap = apps;
    }

    public static void setToken(String token) {
        standaloneToken = token;
    }

    public static void setApp(String app) {
        standaloneApp = app;
    }

    /**
     * Resolves the auth token: in standalone mode returns the static token set via
     * {@link #setToken(String)}, otherwise reads the token from
     * {@link HttpRequestContext}.
     */
    public static String getToken() {
        if (standaloneToken != null) {
            return standaloneToken;
        }
        return HttpRequestContext.getAuthToken();
    }

    public static String getApp() throws Exception {
        if (standaloneApp != null) {
            return standaloneApp;
        }
        return getJWTToken().getClaim(Claims.APP.name()).asString();
    }

    /**
     * A null or blank token raises a plain Exception, which reaches getApp and the JWT path of
     * getExecutionContext.
     */
    public static DecodedJWT getJWTToken() throws Exception {
        String token = getToken();
        if (token == null || token.isBlank()) {
            throw new Exception("Authorization token not found");
        }
        return JWT.decode(token);
    }

    public static ExecutionContext getExecutionContext() throws Exception {
        // The presence of V3 headers alone chooses the source; the standalone token only matters
        // on the JWT path.
        final boolean isV3 = HttpRequestContext.hasV3Headers();
        final ExecutionContext context = isV3
                ? getExecutionContextFromHeaders()
                : getExecutionContextFromJWT();

        // The API version comes from the request context whichever source built the context.
        context.setVersion(HttpRequestContext.getApiVersion());

        final String source = isV3 ? "headers" : "JWT";
        // writeValueAsString runs as a method argument, so the context is serialized even when
        // debug logging is off.
        LOGGER.debug("Execution context resolved from {}:\n{}", source,
                JSON_MAPPER.writeValueAsString(context));

        return context;
    }

    private static ExecutionContext getExecutionContextFromJWT() throws Exception {
        final DecodedJWT jwt = getJWTToken();
        final String userName = jwt.getClaim(Claims.USERNAME.name()).asString();
        final String appName = jwt.getClaim(Claims.APP.name()).asString();

        return appsMap != null
                ? CallerUtils.buildExecutionContext(userName, appName, appsMap)
                : CallerUtils.buildExecutionContext(userName, appName);
    }

    /**
     * Parses V3 header maps into {@link PropertiesKokosUserDTO}, builds the
     * {@link ExecutionContext} and merges the auth properties into the KokosUser.
     */
    private static ExecutionContext getExecutionContextFromHeaders() throws Exception {
        final PropertiesKokosUserDTO userDTO = new PropertiesKokosUserDTO(
                RegexManager.parseProperties(HttpRequestContext.getV3Header("X-Data-Auth")),
                RegexManager.parseProperties(HttpRequestContext.getV3Header("X-Data-Auth-Properties")));

        final Map<String, String> authProps = userDTO.getAuthProperties();
        final Map<String, String> authAdditionalProps = userDTO.getAuthAdditionalProperties();

        // The three-argument overload is used only when initApps has supplied an app map.
        final ExecutionContext ctx = appsMap != null
                ? CallerUtils.buildExecutionContext(authProps.get("username"), authProps.get("app"), appsMap)
                : CallerUtils.buildExecutionContext(authProps.get("username"), authProps.get("app"));

        final KokosUser user = ctx.getUser();
        // A properties map is created first, so the merge below always has a map to write into.
        if (user.getProperties() == null) {
            user.setProperties(new HashMap<>());
        }
        user.setSessionId(authProps.get("sessionId"));
        user.getProperties().putAll(authProps);
        // Additional properties are applied after the auth properties, so on a duplicate key the
        // additional value wins; both replace any existing user property with the same key.
        user.getProperties().putAll(authAdditionalProps);

        return ctx;
    }

    /**
     * Recursively merges two {@link JsonNode} objects.
     * <ul>
     *   <li>if both nodes are objects, their fields are merged recursively</li>
     *   <li>if the override contains a key not present in the base, it is added</li>
     *   <li>otherwise the override value wins</li>
     * </ul>
     *
     * @param base     the base JSON node
     * @param override the JSON node whose values take precedence
     * @return a new merged JsonNode
     */
    public static JsonNode deepMerge(JsonNode base, JsonNode override) {
        // Neither input is changed, because the result is built from copies. Arrays and scalars
        // are replaced, not combined: base {"a":{"x":1,"y":2},"b":[1]} with override
        // {"a":{"y":3},"b":[2],"c":4} gives {"a":{"x":1,"y":3},"b":[2],"c":4}.
        if (base.isObject() && override.isObject()) {
            ObjectNode result = (ObjectNode) base.deepCopy();
            Iterator<Map.Entry<String, JsonNode>> fields = override.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String fieldName = field.getKey();
                JsonNode overrideValue = field.getValue();
                if (result.has(fieldName)) {
                    result.set(fieldName, deepMerge(result.get(fieldName), overrideValue));
                } else {
                    result.set(fieldName, overrideValue.deepCopy());
                }
            }
            return result;
        }
        return override.deepCopy();
    }

    public static String normalizeForJson(String value) {
        if (value == null) return null;
        // Backslashes are escaped first so the ones added for quotes and line breaks are not
        // doubled again; a"b followed by a newline becomes a\"b\n. Only backslash, double quote,
        // LF and CR are changed.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
