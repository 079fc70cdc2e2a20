/*
 * Sets up and starts the REST server. It first registers the entity, the wanderlust repository and
 * the three wanderlust bootstraps. It then maps five regex paths, each under an
 * "/api/<app>/<version>" prefix, to handlers. Each handler sits inside CustomHeaderHandler, and
 * that sits inside a request-logging wrapper. One ActionAliasConfiguration is shared by the
 * action, action-list and action-reload handlers, so a reload changes the cache the other two
 * read. All endpoints are added, metadata is set and metrics are initialised before startServer is
 * called.
 */
package com.telbetix.kokos.restapi;

import com.telbetix.kokos.graphql.handler.GraphQLHandler;
import com.telbetix.kokos.graphql.handler.GraphQLSchemaHandler;
import com.telbetix.kokos.restapi.config.ActionAliasConfiguration;
import com.telbetix.kokos.restapi.handler.ActionHandler;
import com.telbetix.kokos.restapi.handler.ActionListHandler;
import com.telbetix.kokos.restapi.handler.ActionReloadHandler;
import com.telbetix.kokos.restapi.metrics.ActionMetrics;
import com.telbetix.kokos.sdk.Metadata;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entity.EntityRegistry;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.documentdb.WanderlustDocumentDbBootstrap;
import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.relationaldb.WanderlustRelationalDbBootstrap;
import com.telbetix.kokos.sdk.entity.wanderlust.service.WanderlustServiceBootstrap;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.CustomHeaderHandler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.pathmap.RegexPathSpec;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    /**
     * Used twice: as the startup context identifier and as the key of the single metadata entry.
     */
    public static final String ME_ID = "me-java-restapi";
    /**
     * The first group takes letters, digits, underscores and hyphens; the second takes "v" plus
     * digits. For example, "/api/shop_1/v3/action/getOrders" matches with groups "shop_1" and
     * "v3". Each endpoint constant below is appended to this prefix.
     */
    private static final String APPLICATION_ID_VERSION_REGEX_PATTERN = "^/api/([a-zA-Z0-9_\\-]+)/(v\\d+)";
    /**
     * The group takes the rest of the path, which may contain further slashes; ActionHandler uses
     * only the last segment as the alias.
     */
    private static final String ACTION_ENDPOINT = "/action/(.*)";
    private static final String ACTION_LIST_ENDPOINT = "/action-list";
    private static final String ACTION_RELOAD_ENDPOINT = "/action-reload";
    private static final String GRAPHQL_ENDPOINT = "/graphql";
    private static final String GRAPHQL_SCHEMA_ENDPOINT = "/graphql/schema";
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class.getName());

    public static void main(String[] args) throws Exception {

        // Register entity and repositories
        EntityRegistry.getInstance().register("*", new Entity(), new WanderlustRepository());
        WanderlustRelationalDbBootstrap.register();
        WanderlustDocumentDbBootstrap.register();
        WanderlustServiceBootstrap.register();

        // Built once and passed to all three action handlers, so they all share its per-app cache
        // and its lock.
        ActionAliasConfiguration actionAliasConfiguration = new ActionAliasConfiguration();

        RestApi.addEndpoint(
                new RegexPathSpec(APPLICATION_ID_VERSION_REGEX_PATTERN + ACTION_ENDPOINT),
                wrapWithRequestLogging(new CustomHeaderHandler(new ActionHandler(actionAliasConfiguration)))
        );
        RestApi.addEndpoint(
                new RegexPathSpec(APPLICATION_ID_VERSION_REGEX_PATTERN + ACTION_LIST_ENDPOINT),
                wrapWithRequestLogging(new CustomHeaderHandler(new ActionListHandler(actionAliasConfiguration)))
        );

        RestApi.addEndpoint(
                new RegexPathSpec(APPLICATION_ID_VERSION_REGEX_PATTERN + ACTION_RELOAD_ENDPOINT),
                wrapWithRequestLogging(new CustomHeaderHandler(new ActionReloadHandler(actionAliasConfiguration)))
        );

        RestApi.addEndpoint(
                new RegexPathSpec(APPLICATION_ID_VERSION_REGEX_PATTERN + GRAPHQL_ENDPOINT),
                wrapWithRequestLogging(new CustomHeaderHandler(new GraphQLHandler()))
        );

        RestApi.addEndpoint(
                new RegexPathSpec(APPLICATION_ID_VERSION_REGEX_PATTERN + GRAPHQL_SCHEMA_ENDPOINT),
                wrapWithRequestLogging(new CustomHeaderHandler(new GraphQLSchemaHandler()))
        );

        Map<String, String> metadata = new HashMap<>();
        // The value is the version and the revision joined by ", ".
        metadata.put(ME_ID, String.format("%s, %s", Metadata.VERSION, Metadata.REVISION));
        MicroExecutorStartupContext<MicroExecutorConfiguration> startupContext = new MicroExecutorStartupContext<>(ME_ID, MicroExecutorConfiguration.class);
        startupContext.setMicroExecutorMetadata(metadata);

        // Runs before startServer, so metrics are set up before any handler can call
        // ActionMetrics.record.
        ActionMetrics.init();
        RestApi.startServer(startupContext);
    }

    /**
     * Returns a Handler.Wrapper that logs each request's method and path at info level, then
     * passes the call on through super.handle. The wrapped handler's boolean result is returned
     * unchanged. Logging happens before CustomHeaderHandler runs, so a request is logged even if
     * the handlers inside it fail.
     */
    private static Handler wrapWithRequestLogging(Handler baseHandler) {
        Handler.Wrapper requestLoggingHandler = new Handler.Wrapper() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                LOGGER.info("Request received: method={}, path={}",
                        request.getMethod(),
                        request.getHttpURI().getPath());
                return super.handle(request, response, callback);
            }
        };
        // Without this child, super.handle would have nothing to delegate to.
        requestLoggingHandler.setHandler(baseHandler);
        return requestLoggingHandler;
    }
}
