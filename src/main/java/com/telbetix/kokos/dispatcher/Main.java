/*
 * Loads the configuration, starts metrics and builds one ActionAliasConfiguration shared by the
 * three action handlers. It then maps each path regex to its handler in a single
 * PathMappingsHandler and starts Jetty, blocking until the server stops. route anchors each regex.
 * authenticated and oidcAuthenticated wrap a handler in a new AuthHandler or
 * OpenIdConnectAuthMiddleware. proxied and remote build the regex and replacement pair given to
 * the asset, file and MCP handlers, where group 1 carries the path and query over to the remote.
 */
package com.telbetix.kokos.dispatcher;

import com.telbetix.kokos.dispatcher.configuration.ActionAliasConfiguration;
import com.telbetix.kokos.dispatcher.configuration.DispatcherConfiguration;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.AppRoutesHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.FunHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.JFunHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.StaticRoutesHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.ApiKeyCreationHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.AuthHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.DeferredHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.DeferredValidateHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.ForwardAuthHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.OAuth2AuthorizeHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.OAuth2GoogleInitHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.OAuth2GoogleTokenHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.OAuth2LoginHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.OAuth2TokenHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.OAuth2TokenPollHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.RefreshTokenHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.SessionHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.WebupAuthenticationHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.WebupDisconnectionHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.dam.DynamicAssetHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.dam.PublicAssetHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.dam.StaticAssetHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.dam.UploadAssetHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.mcp.McpRequestHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi.ActionHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi.ActionListHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi.ActionReloadHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi.GraphQLHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi.GraphQLSchemaHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.ufr.UFRDownloadHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.ufr.UFRMediaHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.ufr.UFRUploadHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth.NativeExchangeRedeemHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth.OpenIdConnectAuthCallbackHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth.OpenIdConnectAuthHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth.OpenIdConnectAuthMiddleware;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth.OpenIdConnectDiscoveryHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth.OpenIdConnectLogoutHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth.OpenIdConnectTokenHandler;
import com.telbetix.kokos.dispatcher.metrics.Metrics;

import org.eclipse.jetty.http.pathmap.RegexPathSpec;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.PathMappingsHandler;

/**
 * Starts kokos-dispatcher: its configuration (~/etc/kokos/kokos-dispatcher/dispatcher.yaml, written
 * with its defaults when absent, and the apps of ~/etc/kokos/apps.yaml with their registries), then
 * Jetty on the configured port with each handler on the path it reads its app from. Handlers that
 * need the caller run behind AuthHandler (v2) or OpenIdConnectAuthMiddleware (v3).
 */
public class Main {

    /**
     * APP matches one non-empty segment after /api/, such as "/api/myapp/"; it carries no capture
     * group, so group numbers in the patterns built from it are not shifted.
     */
    private static final String APP = "/api/[^/]+/";
    /**
     * AUTH expands to "/api/<app>/v2/authentication", the base of the v2 login routes below.
     */
    private static final String AUTH = APP + "v2/authentication";

    public static void main(String[] args) throws Exception {
        // Must come first: the port and the DAM, file service and MCP remotes used below are read
        // from it.
        DispatcherConfiguration configuration = KokosDispatcherConfiguration.initConfiguration();
        Metrics.initMetrics();
        // The same instance goes to ActionHandler, ActionListHandler and ActionReloadHandler.
        ActionAliasConfiguration actions = new ActionAliasConfiguration();

        PathMappingsHandler routes = new PathMappingsHandler();
        // A single handler serves both "executeFun" and "fun".
        route(routes, APP + "v2/(executeFun|fun)", new FunHandler());
        route(routes, APP + "v2/executeJFun", new JFunHandler());
        route(routes, AUTH, new WebupAuthenticationHandler());
        // Logout, session, apikey and forward are wrapped in AuthHandler; refresh, deferred and
        // the oauth2 routes are not, so they run without it.
        route(routes, AUTH + "/logout", authenticated(new WebupDisconnectionHandler()));
        route(routes, AUTH + "/refresh", new RefreshTokenHandler());
        route(routes, AUTH + "/session", authenticated(new SessionHandler("v2")));
        route(routes, APP + "v3/authentication/session", oidcAuthenticated(new SessionHandler("v3")));
        route(routes, AUTH + "/deferred", new DeferredHandler());
        route(routes, AUTH + "/deferred/validate", new DeferredValidateHandler());
        route(routes, AUTH + "/apikey", authenticated(new ApiKeyCreationHandler()));
        route(routes, AUTH + "/forward", authenticated(new ForwardAuthHandler()));
        route(routes, AUTH + "/oauth2/authorize", new OAuth2AuthorizeHandler());
        route(routes, AUTH + "/oauth2/login", new OAuth2LoginHandler());
        route(routes, AUTH + "/oauth2/token", new OAuth2TokenHandler());
        route(routes, AUTH + "/oauth2/token/poll", new OAuth2TokenPollHandler());
        route(routes, AUTH + "/oauth2/google", new OAuth2GoogleInitHandler());
        // A literal path with no app segment: only "/api/v2/authentication/oauth2/google/token"
        // matches, and an app-scoped form of it would not.
        route(routes, "/api/v2/authentication/oauth2/google/token", new OAuth2GoogleTokenHandler());
        route(routes, APP + "v3/authentication/oidc/login", new OpenIdConnectAuthHandler());
        route(routes, APP + "v3/authentication/oidc/callback", new OpenIdConnectAuthCallbackHandler());
        route(routes, APP + "v3/authentication/oidc/redeem", new NativeExchangeRedeemHandler());
        route(routes, APP + "v3/authentication/oidc/discovery", new OpenIdConnectDiscoveryHandler());
        route(routes, APP + "v3/authentication/oidc/token", new OpenIdConnectTokenHandler());
        route(routes, APP + "v3/authentication/oidc/logout", oidcAuthenticated(new OpenIdConnectLogoutHandler()));
        // [^/]+ takes exactly one segment as the action, so "v2/action/a/b" matches no route.
        route(routes, APP + "v2/action/[^/]+", authenticated(new ActionHandler(actions)));
        route(routes, APP + "v2/actions", authenticated(new ActionListHandler(actions)));
        route(routes, APP + "v2/actions/reload", authenticated(new ActionReloadHandler(actions)));
        route(routes, APP + "v2/graphql", authenticated(new GraphQLHandler()));
        route(routes, APP + "v2/graphql/schema", authenticated(new GraphQLSchemaHandler()));
        route(routes, APP + "v2/resources/dynamic", authenticated(new DynamicAssetHandler()));
        // Static and public assets are not wrapped, so they are served without AuthHandler, unlike
        // upload. For a request whose path is "/api/myapp/v2/resources/static/a.png?v=1", group 1
        // is that path with its query, and the replacement puts it after the DAM remote.
        route(routes, APP + "v2/resources/static/.*", new StaticAssetHandler(proxied(APP + "v2/resources/static/.*"), remote(configuration.getDamRemote())));
        route(routes, APP + "v2/resources/public/.*", new PublicAssetHandler(proxied(APP + "v2/resources/public/.*"), remote(configuration.getDamRemote())));
        route(routes, APP + "v2/resources/upload", authenticated(new UploadAssetHandler(proxied(APP + "v2/resources/upload"), remote(configuration.getDamRemote()))));
        // The three ufr routes go to the file service remote; the trailing .* takes anything after
        // the word, with or without a slash.
        route(routes, APP + "v2/ufr/upload.*", authenticated(new UFRUploadHandler(proxied(APP + "v2/ufr/upload.*"), remote(configuration.getFileserviceRemote()))));
        route(routes, APP + "v2/ufr/media.*", authenticated(new UFRMediaHandler(proxied(APP + "v2/ufr/media.*"), remote(configuration.getFileserviceRemote()))));
        route(routes, APP + "v2/ufr/download.*", authenticated(new UFRDownloadHandler(proxied(APP + "v2/ufr/download.*"), remote(configuration.getFileserviceRemote()))));
        // The MCP server serves /api/v2/mcp: the app segment is dropped on the way.
        route(routes, APP + "v2/mcp.*", authenticated(new McpRequestHandler("^[a-z]+://[^/]+/api/[^/]+/v2/mcp(.*)$",
                remote(configuration.getMcpServerRemote()).replace("$1", "/api/v2/mcp$1"))));
        // App and static routes are not wrapped in either authentication handler.
        route(routes, "/app/.*", new AppRoutesHandler());
        route(routes, "/(swagger|\\.well-known)/.*", new StaticRoutesHandler());

        // The server is built only after every mapping exists, so the handler tree is complete
        // before start.
        Server server = new Server(configuration.getServer().getPort());
        server.setHandler(routes);
        Metrics.bindJettyServerMetrics(server);
        // start binds the port; join then blocks the main thread until the server stops.
        server.start();
        server.join();
    }

    /**
     * The added ^ and $ make each regex match the whole path, so ".../v2/authentication/logout"
     * reaches only the logout route and not the bare AUTH route.
     */
    private static void route(PathMappingsHandler routes, String pathRegex, Handler handler) {
        routes.addMapping(new RegexPathSpec("^" + pathRegex + "$"), handler);
    }

    /**
     * Each call makes a new AuthHandler around exactly one handler, so no two routes share a
     * wrapper.
     */
    private static Handler authenticated(Handler handler) {
        AuthHandler auth = new AuthHandler();
        auth.setHandler(handler);
        return auth;
    }

    /**
     * Same pattern as authenticated, for the v3 routes that go through
     * OpenIdConnectAuthMiddleware.
     */
    private static Handler oidcAuthenticated(Handler handler) {
        OpenIdConnectAuthMiddleware auth = new OpenIdConnectAuthMiddleware();
        auth.setHandler(handler);
        return auth;
    }

    /**
     * A proxy rewrites the whole request URI: scheme and host give way to the remote's, the path
     * and query stay.
     */
    private static String proxied(String pathRegex) {
        // Group 1 spans the path and the optional query, because pathRegex sits inside it; the
        // query is group 2. The regexes passed here contain no groups of their own.
        return "^[a-z]+://[^/]+(" + pathRegex + "(\\?.*)?)$";
    }

    /**
     * A remote is a host[:port], or a base address with its scheme.
     */
    private static String remote(String remote) {
        return (remote.contains("://") ? remote : "http://" + remote) + "$1";
    }
}
