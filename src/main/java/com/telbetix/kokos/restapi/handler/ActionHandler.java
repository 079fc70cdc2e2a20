/*
 * Runs a configured action for an "/api/<app>/<version>/action/<alias>" request. The alias comes
 * from the last path segment and is looked up, ignoring case, in the app's cached ActionsConfig.
 * ActionFunBuilder turns the action, the request headers and the body into a fun string. The fun
 * is sent to the micro executor, either sync or async, and its status, non-hop-by-hop headers and
 * body are copied into the response. "v1" requests are forwarded as "v3", and their successful
 * results are rewritten by the legacy printer. Every outcome records a metric in the finally
 * block.
 */
package com.telbetix.kokos.restapi.handler;

import com.telbetix.kokos.restapi.config.ActionAliasConfiguration;
import com.telbetix.kokos.restapi.metrics.ActionMetrics;
import com.telbetix.kokos.restapi.model.Action;
import com.telbetix.kokos.restapi.model.ActionsConfig;
import com.telbetix.kokos.restapi.util.ActionFunBuilder;
import com.telbetix.kokos.restapi.util.TelbetixDataStructureLegacyPrinter;
import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.MicroExecutorHTTPClient;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ActionHandler extends Handler.Abstract {

    /**
     * Lower-case names compared against lower-cased upstream header names; headers matching them
     * are not copied into the response.
     */
    private static final Set<String> HOP_BY_HOP_HEADERS = Set.of(
            "connection", "keep-alive", "transfer-encoding", "te",
            "trailer", "upgrade", "proxy-authorization", "proxy-authenticate");

    private final ActionAliasConfiguration actionAliasConfiguration;
    private final ActionFunBuilder actionFunBuilder;

    public ActionHandler(ActionAliasConfiguration actionAliasConfiguration) {
        this(actionAliasConfiguration, new ActionFunBuilder());
    }

    /**
     * The second constructor lets a different ActionFunBuilder be supplied; the one-argument
     * constructor creates a default.
     */
    public ActionHandler(ActionAliasConfiguration actionAliasConfiguration, ActionFunBuilder actionFunBuilder) {
        this.actionAliasConfiguration = actionAliasConfiguration;
        this.actionFunBuilder = actionFunBuilder;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        long startNanos = System.nanoTime();
        // The defaults stay in place if an exception is thrown before these values are resolved,
        // so the metric is then recorded with an empty alias and user.
        String metricAlias = "";
        String metricUser = "";
        String status = "error";
        // The span is closed by try-with-resources, before the catch and finally blocks run.
        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Handle request");

            ExecutionContext context = ExecutionContextManager.createContext(request, new ServiceCaller());
            metricUser = resolveUsername(context);

            boolean isLegacyFormat;
            // A "v1" caller is served through "v3", and isLegacyFormat remembers that the
            // successful body must be converted back.
            if (context.getVersion().equals("v1")) {
                context.setVersion("v3");
                isLegacyFormat = true;
            } else {
                isLegacyFormat = false;
            }
            // split drops trailing empty strings, so "/api/shop/v3/action/getOrders/" still gives
            // "getOrders". A path ending in "/action/" gives "action".
            String alias = new LinkedList<>(Arrays.asList(request.getHttpURI().getPath().split("/"))).getLast();
            metricAlias = alias;

            // Throws if the app's action-config.yaml is missing or unreadable; that
            // RuntimeException is rethrown by the generic catch.
            ActionsConfig actionsConfig = actionAliasConfiguration.getActionsConfigByEnv(context.getUser().getApp());
            Optional<Action> actionOpt = actionsConfig.getActions().stream().filter(a -> alias.equalsIgnoreCase(a.getAlias())).findFirst();

            String acceptHeader = request.getHeaders().get(HttpHeader.ACCEPT);

            // The core response is used unless Accept contains "application/telbetix-json". A missing
            // Accept header also gives the core response.
            boolean coreResponse = true;
            if (acceptHeader != null) {
                coreResponse = !acceptHeader.contains("application/telbetix-json");
            }

            if (actionOpt.isPresent()) {

                Action action = actionOpt.get();
                // Reads the whole request body here, so it is consumed before the upstream call.
                String funString = generateFun(request, context, action);
                Fun fun = Fun.fromString(funString);

                // The fun's component code picks the class that a legacy-format body is later
                // deserialized into.
                Class<? extends TelbetixDataStructure> targetClass =
                        TelbetixDataStructureType.getFromCode(fun.getComponent()).getManagementClass();

                // The client is closed once the response has been written or an exception leaves
                // the block.
                try (MicroExecutorHTTPClient client = MicroExecutorHTTPClient.newClient()) {
                    HttpResponse<InputStream> res = action.isAsync() ?
                            client.executeFunAsync(fun, context, coreResponse) :
                            client.executeFun(fun, context, coreResponse);

                    // The metric label becomes the upstream code as text, for example "200", even
                    // when the upstream call failed.
                    status = String.valueOf(res.statusCode());

                    // The upstream body is read fully into memory before anything is written to
                    // the response.
                    try (InputStream stream = res.body()) {
                        byte[] body = stream.readAllBytes();
                        response.setStatus(res.statusCode());
                        res.headers().map().forEach((name, values) -> {
                            if (!HOP_BY_HOP_HEADERS.contains(name.toLowerCase())) {
                                values.forEach(value -> {
                                    response.getHeaders().add(name, value);
                                });
                            }
                        });
                        // Only codes 200 to 299 inclusive count as success; other bodies pass
                        // through unchanged, even for v1 callers.
                        if (res.statusCode() > 199 && res.statusCode() < 300) {
                            if (isLegacyFormat) {
                                TelbetixDataStructure obj = ObjectMapperWrapper.getReader().readValue(body, targetClass);
                                TelbetixDataStructureLegacyPrinter printer = new TelbetixDataStructureLegacyPrinter(context);
                                ByteArrayOutputStream out = new ByteArrayOutputStream();

                                printer.printTelbetixDataStructureInitialization(out, fun);
                                // With a non-blank post transformer, only a tree's first child is
                                // printed as CDATA. A result of any other type prints only the
                                // start and end markers.
                                if (action.getTransformerPost() != null && !action.getTransformerPost().isBlank()) {
                                    if (obj instanceof TelbetixDataTree tree) {
                                        printer.printCData(out, tree.getChildren().getFirst());
                                    }
                                } else {
                                    if (obj instanceof TelbetixDataTable table) {
                                        printer.printTelbetixDataColumns(out, table.getColumns());
                                        for (TelbetixDataRow row : table.getRows()) {
                                            printer.printTelbetixDataRow(out, row);
                                        }
                                    } else if (obj instanceof TelbetixDataTree tree) {
                                        for (TelbetixDataNode node : tree.getChildren()) {
                                            printer.printTelbetixDataNode(out, node, false);
                                        }
                                    }
                                }
                                printer.printTelbetixDataStructureFinalization(out, fun);
                                // The Content-Length copied from upstream describes the original
                                // body, not the rewritten one, so it is removed.
                                response.getHeaders().remove(HttpHeader.CONTENT_LENGTH);
                                response.write(true, ByteBuffer.wrap(out.toByteArray()), callback);
                            } else {
                                response.write(true, ByteBuffer.wrap(body), callback);
                            }
                        } else {
                            response.write(true, ByteBuffer.wrap(body), callback);
                        }
                    }

                }
            } else {
                // "404" is the metric label for an alias missing from the app's configuration.
                status = "404";
                ApiErrorHandler.notFound(response, callback, "Alias not found for " + context.getUser().getApp() + " app");
            }

        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised inside the try becomes a 400 with its message,
            // and handle reports the request as handled.
            status = "400";
            ApiErrorHandler.badRequest(response, callback, e.getMessage());
            return true;
        } catch (Exception e) {
            // Other exceptions keep the "error" label and are rethrown to the server.
            status = "error";
            throw e;
        } finally {
            ActionMetrics.record(metricAlias, metricUser, status, startNanos);
        }

        return true;
    }

    /**
     * Returns "" instead of null at any missing step, so the metric label is never null.
     */
    private static String resolveUsername(ExecutionContext context) {
        if (context != null && context.getUser() != null && context.getUser().getUsername() != null) {
            return context.getUser().getUsername();
        }
        return "";
    }

    /**
     * Header names map to a single value; put overwrites, so a repeated header keeps only the last
     * value seen.
     */
    private String generateFun(Request request, ExecutionContext context, Action action) throws IOException {
        HttpFields headers = request.getHeaders();
        Map<String, String> headersMap = new HashMap<>();
        headers.forEach(field ->
                headersMap.put(field.getName(), field.getValue())
        );

        ByteBuffer bodyBuffer = Content.Source.asByteBuffer(request);
        byte[] bodyByte = new byte[bodyBuffer.remaining()];
        bodyBuffer.get(bodyByte);

        return actionFunBuilder.build(action, headersMap, bodyByte, context);
    }
}
