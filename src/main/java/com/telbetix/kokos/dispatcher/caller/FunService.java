package com.telbetix.kokos.dispatcher.caller;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import io.opentelemetry.api.common.Attributes;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a FUN for the caller's app after checking the app's service whitelist.
 */
public class FunService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FunService.class);
    private static final String INTERNAL_SERVICE_PACKAGE = "com.telbetix.kokos.dispatcher.internalservice";

    // Services that are always accessible, even if not in the whitelist
    private static final List<String> ALWAYS_ALLOWED_SERVICES = Arrays.asList("PING");

    /**
     * Execute a FUN request
     * @param fun FUN to be executed
     * @param context Execution context
     * @param out Stream to which the response is written
     * @param async Whether to execute asynchronously
     * @param coreResponse Whether to include core response
     * @throws Exception If execution fails
     */
    public void executeFun(Fun fun, ExecutionContext context, OutputStream out, Boolean async, Boolean coreResponse) throws Exception {
        // Set MDC context for logging
        LoggerManager.setMDCArgument(
                context.getUser().getSessionId(),
                context.getUser().getApp(),
                context.getUser().getUsername(),
                fun.toString()
        );

        LOGGER.info("Fun execution {}", fun);

        // Get and validate application
        if (context.getApp() == null) {
            throw new Exception("App does not exist");
        }

        App app = context.getApp();
        String calledService = fun.getService();

        // Check if service is allowed based on whitelist
        List<String> whitelist = app.getServiceWhitelist();
        // The check only runs when the app has a non-empty whitelist; with none configured every
        // service is callable.
        if (whitelist != null && !whitelist.isEmpty()) {
            if (!isServiceAllowed(app, calledService)) {
                LOGGER.warn("Service {} not allowed for secure app {}. Whitelist: {}",
                        calledService, context.getUser().getApp(), whitelist);
                // Thrown before any span is opened or the caller is created, so a refused service
                // produces no execution trace.
                throw new SecurityException(String.format("Service '%s' is not callable for secure app '%s'",
                        calledService, context.getUser().getApp()));
            }
            LOGGER.debug("Service {} allowed for secure app {}",
                    calledService, context.getUser().getApp());
        }

        // Execute FUN
        ServiceCaller caller = new ServiceCaller();
        // Services are looked up in the dispatcher's internal service package rather than the
        // caller's default.
        caller.changeServicePackage(INTERNAL_SERVICE_PACKAGE);

        try (TelbetixSpan funExecutionSpan = new TelbetixSpan()) {
            Attributes attributes = Attributes.builder()
                    .put("fun", fun.toString())
                    .put("async", async)
                    .put("user", context.getUser().getUsername())
                    .put("sessionID", context.getUser().getSessionId())
                    .build();

            funExecutionSpan.startSpan("FUN Execution", attributes);

            // async is unboxed here, so a null value throws before dispatch.
            if (async) {
                caller.dispatchAsync(fun, context, out, coreResponse);
            } else {
                caller.dispatch(fun, context, out, coreResponse);
            }
        }
    }

    /**
     * Execute a FUN request with default coreResponse=false
     * @param fun FUN to be executed
     * @param context Execution context
     * @param out Stream to which the response is written
     * @param async Whether to execute asynchronously
     * @throws Exception If execution fails
     */
    public void executeFun(Fun fun, ExecutionContext context, OutputStream out, Boolean async) throws Exception {
        // Passes false for coreResponse, so the core response is left out.
        executeFun(fun, context, out, async, false);
    }

    /**
     * Determines if a service is allowed based on the application's whitelist configuration.
     * <p>
     * The method implements the following logic:
     * <ul>
     *   <li>If the service is a system service (in ALWAYS_ALLOWED_SERVICES) → allowed</li>
     *   <li>If whitelist is null or empty → all services allowed</li>
     *   <li>Otherwise, check if service matches any pattern in whitelist</li>
     * </ul>
     *
     * @param app App configuration
     * @param serviceName Service name to check
     * @return true if service is allowed, false otherwise
     */
    private boolean isServiceAllowed(App app, String serviceName) {
        // A null or empty service name is refused even though an unconfigured whitelist would
        // allow everything else.
        if (serviceName == null || serviceName.isEmpty()) {
            return false;
        }

        // Always allow system services regardless of the whitelist
        if (ALWAYS_ALLOWED_SERVICES.contains(serviceName)) {
            LOGGER.debug("Service {} is always allowed", serviceName);
            return true;
        }

        List<String> whitelist = app.getServiceWhitelist();

        // If whitelist is not configured, allow all services
        if (whitelist == null || whitelist.isEmpty()) {
            return true;
        }

        // Check if service is in whitelist (support wildcard)
        if (serviceName == null || serviceName.isEmpty()) {
            return false;
        }

        // First matching pattern wins; order in the whitelist does not change the result.
        for (String pattern : whitelist) {
            if (matchesPattern(serviceName, pattern)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if a service name matches a pattern in the whitelist.
     * Supports wildcard patterns using '*' (e.g., "A*B" matches "AAAB", "AB", "AAABCB").
     * <p>
     * The '*' wildcard matches any sequence of characters (including empty string).
     * All other characters are matched literally (case-sensitive).
     *
     * @param serviceName Service name to check
     * @param pattern Pattern from whitelist (may contain '*' wildcards)
     * @return true if service matches pattern, false otherwise
     */
    public boolean matchesPattern(String serviceName, String pattern) {
        // Exact match
        if (serviceName.equals(pattern)) {
            return true;
        }

        // Check if pattern contains wildcard
        if (!pattern.contains("*")) {
            // Without '*' only the exact match above can succeed.
            return false;
        }

        // Convert wildcard pattern to regex
        // Split pattern by '*' and quote each literal part
        String[] parts = pattern.split("\\*", -1);
        StringBuilder regex = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            // Quote the literal part to escape special regex characters
            regex.append(Pattern.quote(parts[i]));

            // Add wildcard between parts (not after the last part)
            if (i < parts.length - 1) {
                regex.append(".*");
            }
        }

        // matches() requires the whole name to fit, so "A*B" rejects "AXBC".
        return serviceName.matches(regex.toString());
    }
}
