/*
 * Builds the dispatcher's runtime configuration at startup and resolves apps for each request.
 * Initialization reads or creates dispatcher.yaml, loads every app, stores server settings and the
 * app map in the MicroExecutorBaseConfiguration singleton, and stores auth, OAuth and OIDC
 * settings in the KokosAuthConfiguration singleton. The lookup methods read that stored app map,
 * so they need initialization to have run first. Per-request resolution builds a new App from the
 * stored one, so each user's library paths can be resolved without changing the shared entry.
 */
package com.telbetix.kokos.dispatcher.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.auth.DefaultUserManager;
import com.telbetix.kokos.auth.OpenIDConnectService;
import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.dispatcher.MongoDatabaseManager;
import com.telbetix.kokos.dispatcher.registry.DispatcherProgramRegistryManager;
import com.telbetix.kokos.sdk.configuration.AppsConfigurationManager;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

public class KokosDispatcherConfiguration {

    private static final String DISPATCHER_CONFIG_FILE = "dispatcher.yaml";

    private static final String DEFAULT_MONGODB_URI_ENV = "DEFAULT_MONGODB_URI";

    private static final String DATA_AUTH_DB = "data_auth";

    /**
     * initialize microexecutor
     * @throws Exception throw when registry is not found
     */
    static DispatcherConfiguration initConfigurationAt(Path baseDir) throws Exception {



        try {
            // Creates missing parent directories too, and does nothing when the directory already
            // exists.
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            throw new RuntimeException("Unable to create Kokos Dispatcher base directory", e);
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Path dispatcherConfigurationPath = baseDir.resolve(DISPATCHER_CONFIG_FILE);

        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // On first start the defaults are written out, including the generated secrets, so later
        // starts read them back and keep the same secrets.
        if (!Files.exists(dispatcherConfigurationPath)) {
            DispatcherConfiguration dispatcherConfiguration = new DispatcherConfiguration();
            mapper.writeValue(dispatcherConfigurationPath.toFile(), dispatcherConfiguration);
        }


        // Read back in both cases, so values in an existing file override the field defaults.
        DispatcherConfiguration dispatcherConfiguration = mapper.readValue(dispatcherConfigurationPath.toUri().toURL(), DispatcherConfiguration.class);

        LoggerManager.init("kokos-dispatcher");

        // Load all environments from configuration folder
        Map<String, App> environmentMap = AppsConfigurationManager.load();
        for (String envKey : environmentMap.keySet()) {

            App app = environmentMap.get(envKey);
            // Registries for develop apps are not preloaded here; they are loaded for each request
            // when the app is resolved.
            if (!app.getDevelop()) {
                app.setRegistry(DispatcherProgramRegistryManager.loadRegistries(app.getLibraries()));
            }

        }

        MicroExecutorBaseConfiguration.getInstance().setMicroExecutorId("kokos-dispatcher");
        // Both the FUN execution timeout and the external call timeout are taken from the server's
        // timeoutRequestOnExternalCall value.
        MicroExecutorBaseConfiguration.getInstance().setFunExecutionTimeout(dispatcherConfiguration.getServer().getTimeoutRequestOnExternalCall());
        MicroExecutorBaseConfiguration.getInstance().setTimeoutRequestOnExternalCall(dispatcherConfiguration.getServer().getTimeoutRequestOnExternalCall());
        // From here on the lookup methods below can find apps.
        MicroExecutorBaseConfiguration.getInstance().setApps(environmentMap);

        // Init authentication

        DocumentDatabaseDataSource ds = new DocumentDatabaseDataSource();
        // Null when the environment variable is unset, in which case the migration below returns
        // at once without connecting.
        ds.setUri(System.getenv(DEFAULT_MONGODB_URI_ENV));
        ds.setDatabase(DATA_AUTH_DB);

        KokosAuthConfiguration.getInstance().setDataSource(ds);
        KokosAuthConfiguration.getInstance().setSameSiteCookie(dispatcherConfiguration.getAuth().getSameSiteCookie());
        KokosAuthConfiguration.getInstance().setSecureCookie(dispatcherConfiguration.getAuth().getSecureCookie());
        KokosAuthConfiguration.getInstance().setAuthorizationTokenSecret(dispatcherConfiguration.getAuth().getJwtSecret());
        KokosAuthConfiguration.getInstance().setApiKeySecret(dispatcherConfiguration.getAuth().getApiKeySecret());
        // Configured minutes become Durations, so the default 30 gives PT30M.
        KokosAuthConfiguration.getInstance().setAccessTokenDuration(Duration.ofMinutes(dispatcherConfiguration.getAuth().getAccessTokenDuration()));
        KokosAuthConfiguration.getInstance().setRefreshTokenDuration(Duration.ofMinutes(dispatcherConfiguration.getAuth().getRefreshTokenDuration()));
        KokosAuthConfiguration.getInstance().setEnabled(dispatcherConfiguration.getAuth().isEnabled());

        KokosAuthConfiguration.getInstance().setEnvironments(environmentMap);

        // Copies authenticationUsers into data_auth.credentials on the same server. The copy runs
        // only when the source is non-empty and the target is missing or empty, and the source is
        // dropped only when the document counts match afterwards.
        if (dispatcherConfiguration.getAuth().isEnabled()) {
            // Migration de la table users de TELBETIX_FIL vers data_auth
            String uri = KokosAuthConfiguration.getInstance().getDataSource().asDocumentDatabase().getUri();
            MongoDatabaseManager.migrateCollection(uri,"TELBETIX_FIL","authenticationUsers",uri,"data_auth","credentials");
        }

        // Runs after the migration. A default user is created only when auth is enabled and both
        // username and password are non-null and non-blank.
        if (dispatcherConfiguration.getAuth().isEnabled()) {
            if (dispatcherConfiguration.getAuth().getDefaultUser() != null) {
                if (dispatcherConfiguration.getAuth().getDefaultUser().getUsername() != null && !dispatcherConfiguration.getAuth().getDefaultUser().getUsername().isBlank()) {
                    if (dispatcherConfiguration.getAuth().getDefaultUser().getPassword() != null && !dispatcherConfiguration.getAuth().getDefaultUser().getPassword().isBlank()) {
                        DefaultUserManager.createFirstUser(dispatcherConfiguration.getAuth().getDefaultUser().getUsername(), dispatcherConfiguration.getAuth().getDefaultUser().getPassword());
                    }
                }
            }
        }

        // Each configured entry becomes an OAuthApp carrying its name, client id and secret. A
        // null apps or idps list leaves that setting unchanged.
        if (dispatcherConfiguration.getOauth() != null) {
            if (dispatcherConfiguration.getOauth().getApps() != null) {
                KokosAuthConfiguration.getInstance().setOauthApps(dispatcherConfiguration.getOauth().getApps().stream().map(oauthConfig -> {
                    OAuthApp app = new OAuthApp();
                    app.setName(oauthConfig.getName());
                    app.setClientId(oauthConfig.getClientId());
                    app.setClientSecret(oauthConfig.getClientSecret());
                    return app;
                }).collect(Collectors.toList()));
            }

            if (dispatcherConfiguration.getOauth().getIdps() != null) {
                KokosAuthConfiguration.getInstance().setOauthIdps(dispatcherConfiguration.getOauth().getIdps().stream().map(oauthConfig -> {
                    OAuthApp app = new OAuthApp();
                    app.setName(oauthConfig.getName());
                    app.setClientId(oauthConfig.getClientId());
                    app.setClientSecret(oauthConfig.getClientSecret());
                    return app;
                }).collect(Collectors.toList()));
            }
        }

        OidcConfiguration oidc = dispatcherConfiguration.getOidc();
        // The client settings are stored only when a discovery URL is set. The discovery document
        // is loaded last, so a failure there stops startup after the other OIDC values are already
        // stored.
        if (oidc != null && oidc.getDiscoveryUrl() != null) {
            KokosAuthConfiguration.getInstance().setOidcClientId(oidc.getClientId());
            KokosAuthConfiguration.getInstance().setOidcClientSecret(oidc.getClientSecret());
            KokosAuthConfiguration.getInstance().setSwaggerClientId(oidc.getSwaggerClientId());
            KokosAuthConfiguration.getInstance().setOidcRedirectUris(oidc.getRedirectUris());
            KokosAuthConfiguration.getInstance().setOidcRefreshLockTtlMs(oidc.getRefreshLockTtlMs());
            KokosAuthConfiguration.getInstance().setOidcRefreshFollowerTimeoutMs(oidc.getRefreshFollowerTimeoutMs());
            KokosAuthConfiguration.getInstance().setOidcRefreshFollowerPollInitialMs(oidc.getRefreshFollowerPollInitialMs());
            KokosAuthConfiguration.getInstance().setOidcRefreshFollowerPollMaxMs(oidc.getRefreshFollowerPollMaxMs());
            KokosAuthConfiguration.getInstance().setOidcDiscovery(OpenIDConnectService.loadDiscovery(oidc.getDiscoveryUrl()));
        }

        return dispatcherConfiguration;

    }

    /**
     * initialize microexecutor
     * @throws Exception throw when registry is not found
     */
    public static DispatcherConfiguration initConfiguration() throws Exception {
        // Uses the kokos-dispatcher folder under the shared base directory.
        return initConfigurationAt(MicroExecutorBaseConfiguration.BASE_DIR.resolve("kokos-dispatcher"));
    }

    /**
     * Given an app key gives the related application configuration
     * @param appKey Name of desired application
     * @return Application configuration
     * @throws Exception Throw when app is not found
     */
    public static App getApp(String appKey) throws Exception {

        // A match from findAppMatch is used only when no app is registered under the exact key; an
        // exact key always wins.
        String matchedApp = RegexManager.findAppMatch(MicroExecutorBaseConfiguration.getInstance().getApps(), appKey);
        // For example, with apps "A" and "B", asking for "A" returns "A" whatever the matcher
        // returns.
        if ( MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey) == null && matchedApp != null) {
            appKey = matchedApp;
        }

        App app = MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey);

        if (app == null) {
            throw new Exception("App not found");
        }

        return app;
    }

    /**
     * Given an app key gives the related application configuration after variable resolution
     * @param appKey Name of desired application
     * @return Application configuration
     * @throws Exception Throw when app is not found
     */
    public static App resolveVariablesAndGetApp(String appKey, KokosUser user) throws Exception {

        // Same key resolution as getApp, but the result is a new App, so the stored entry is never
        // modified.
        String matchedApp = RegexManager.findAppMatch(MicroExecutorBaseConfiguration.getInstance().getApps(), appKey);
        if ( MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey) == null && matchedApp != null) {
            appKey = matchedApp;
        }

        if (MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey) == null) {
            throw new Exception("App not found");
        }

        App app = new App();
        app.setDevelop(MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey).getDevelop());
        app.setRpgle(MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey).getRpgle());

        // Each library path has the user's runtime variables resolved before it is stored, so two
        // users can get different paths from one stored app.
        for (String libKey: MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey).getLibraries().keySet()) {
            Path path = Paths.get(VariableManager.resolveRuntimeVariables(MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey).getLibraries().get(libKey).getPath().toString(), user));
            SourceLibrary lib = new SourceLibrary();
            lib.setPath(path);
            app.getLibraries().put(libKey, lib);
        }

        app.setServiceWhitelist(MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey).getServiceWhitelist());
        app.setPublicServices(MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey).getPublicServices());
        app.setAuthentication(MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey).getAuthentication());

        // A develop app reloads its data sources and registries from the resolved libraries on
        // every call. Any other app reuses the objects loaded at startup.
        if (app.getDevelop()) {
            app.setDataSources(DataSourceConfigurationManager.load(app.getLibraries()));
            app.setRegistry(DispatcherProgramRegistryManager.loadRegistries(app.getLibraries()));
        } else {
            app.setDataSources(MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey).getDataSources());
            app.setRegistry(MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey).getRegistry());
        }

        // When a match was found, the user's app is set to the key that was actually used, so the
        // context carries that key.
        if (matchedApp != null) {
            user.setApp(appKey);
        }

        return app;
    }

    /**
     * Create execution context
     * @param kokosUser Kokos user
     * @return Execution context
     * @throws Exception Throw when app is not found
     */
    public static ExecutionContext createContext(KokosUser kokosUser) throws Exception {
        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Create Context");
            ExecutionContext context = new ExecutionContext();
            context.setUser(kokosUser);
            // May change kokosUser's app key while resolving it, so the user stored in the context
            // can end up with the resolved key.
            context.setApp(resolveVariablesAndGetApp(kokosUser.getApp(), kokosUser));
            return context;
        }
    }

}
