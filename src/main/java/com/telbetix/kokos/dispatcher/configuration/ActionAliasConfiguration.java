/*
 * Keeps one parsed action-alias configuration per environment, loading each lazily from
 * ~/etc/kokos/kokos-dispatcher/actions/<env>/action-config.yaml the first time it is asked for.
 * The public methods are synchronized because they share the plain HashMap cache, and the private
 * loader runs only under that lock. A failed load caches nothing, so the next lookup for that
 * environment tries the file again.
 */
package com.telbetix.kokos.dispatcher.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.dispatcher.model.ActionsConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ActionAliasConfiguration {

    private final Path DISPATCHER_BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos", "kokos-dispatcher", "actions");
    private final String ACTION_CONFIG_FILE = "action-config.yaml";

    /**
     * Keyed by environment name; an entry exists only after a load for that environment has
     * succeeded.
     */
    private Map<String, ActionsConfig> actionsConfigs = new HashMap<>();

    public synchronized ActionsConfig getActionsConfigByEnv(String env) {
        if (!actionsConfigs.containsKey(env)) {
            loadConfigurations(env);
        }
        return actionsConfigs.get(env);
    }

    /**
     * Drops the cached entry before reading the file again, so if the new load throws, the
     * environment stays uncached until a later call loads it.
     */
    public synchronized void reloadConfigurations(String env) {
        if (actionsConfigs.containsKey(env)) {
            actionsConfigs.remove(env);
        }
        loadConfigurations(env);
    }

    private void loadConfigurations(String env) {

        Path configFilePath = DISPATCHER_BASE_DIR.resolve(env).resolve(ACTION_CONFIG_FILE);
        // A missing file is rejected here, before the try block, so this exception is not wrapped
        // in the generic failure below.
        if (!Files.exists(configFilePath)) {
            throw new RuntimeException("Configuration file for " + ACTION_CONFIG_FILE + " on env " + env + " not found!");
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        ActionsConfig actionsConfig = new ActionsConfig();

        try {
            actionsConfig = mapper.readValue(configFilePath.toUri().toURL(), ActionsConfig.class);

            // An empty or absent actions list becomes an empty list, so callers never get null.
            // Otherwise any action lacking an alias, fun or async value is silently dropped.
            if (actionsConfig.getActions() == null) {
                actionsConfig.setActions(new ArrayList<>());
            } else {
                actionsConfig.setActions(actionsConfig.getActions().stream().filter(action -> action.getAlias() != null && action.getFun() != null && action.getAsync() != null).collect(Collectors.toList()));
            }

            actionsConfigs.put(env, actionsConfig);
        } catch (Throwable t) {
            throw new RuntimeException("Failed to load config for " + ACTION_CONFIG_FILE, t);
        }
    }

}
