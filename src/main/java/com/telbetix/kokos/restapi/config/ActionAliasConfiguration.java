/*
 * Caches one ActionsConfig per app, loaded lazily from
 * "<ACTIONS_BASE_DIR>/<app>/action-config.yaml" with a YAML ObjectMapper. Both public methods are
 * synchronized on the instance, so loads, reloads and every access to the plain HashMap are
 * serialised. Action entries missing an alias, a fun or an async value are dropped when the file
 * is loaded.
 */
package com.telbetix.kokos.restapi.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.restapi.model.ActionsConfig;
import com.telbetix.kokos.restapi.util.ConfigReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ActionAliasConfiguration {

    /**
     * Keyed by app name; the public methods call this parameter "env".
     */
    private final Map<String, ActionsConfig> actionsConfigs;

    public ActionAliasConfiguration() {
        this.actionsConfigs = new HashMap<>();
    }

    /**
     * The first call for an app loads its file. If loading throws, nothing is cached, so the next
     * call tries again.
     */
    public synchronized ActionsConfig getActionsConfigByEnv(String env) {
        if (!actionsConfigs.containsKey(env)) {
            loadConfigurations(env);
        }
        return actionsConfigs.get(env);
    }

    /**
     * Removes the entry before loading. If the load then fails, the app has no entry and the next
     * getActionsConfigByEnv reloads from disk.
     */
    public synchronized void reloadConfigurations(String env) {
        if (actionsConfigs.containsKey(env)) {
            actionsConfigs.remove(env);
        }
        loadConfigurations(env);
    }

    private void loadConfigurations(String app) {
        Path configFilePath = ConfigReader.ACTIONS_BASE_DIR.resolve(app)
                .resolve("action-config.yaml");
        // This exception is thrown outside the try below, so it reaches the caller without being
        // wrapped.
        if (!Files.exists(configFilePath)) {
            throw new RuntimeException("Configuration file for action-config.yaml on app " + app + " not found!");
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Unknown YAML keys are ignored instead of failing the parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            ActionsConfig actionsConfig = mapper.readValue(configFilePath.toUri().toURL(), ActionsConfig.class);
            // A missing actions list becomes an empty one, so callers can stream it without a null
            // check.
            if (actionsConfig.getActions() == null) {
                actionsConfig.setActions(new ArrayList<>());
            } else {
                // For example, three entries where one lacks "async" leave two actions in the
                // stored list.
                actionsConfig.setActions(actionsConfig.getActions().stream()
                        .filter(a -> a.getAlias() != null && a.getFun() != null && a.getAsync() != null)
                        .collect(Collectors.toList()));
            }
            actionsConfigs.put(app, actionsConfig);
        } catch (Throwable e) {
            // Wraps every parse or I/O error, including Errors, since Throwable is caught.
            throw new RuntimeException("Failed to load config for action-config.yaml", e);
        }
    }
}
