/*
 * Builds one merged service registry from registry.yaml files: first the one bundled in the SDK
 * resources under libraries/std, then one per source library, each merged over what came before.
 * parseRegistry folds each file into a shared RegistryYaml and records the default handler.
 * Entries are replaced by key, so a later file overrides an earlier one. loadRegistries then
 * flattens the merged YAML model into a Registry, keeping handler URLs, service-to-handler names,
 * authorizations, service aliases and RPG program aliases.
 */
package com.telbetix.kokos.sdk.registry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class ProgramRegistryManager {
    public static final String REGISTRY_FILE_NAME = "registry.yaml";


    /**
     * The libraries map's insertion order matters: its first library takes precedence over all
     * later ones and over the bundled registry.
     */
    public static Registry loadRegistries(LinkedHashMap<String, SourceLibrary> libraries)
            throws KokosException, URISyntaxException, IOException {

        RegistryYaml yaml = new RegistryYaml();
        // Mutable holder that parseRegistry overwrites; it stays "" and becomes the registry's
        // default handler if no parsed handler is flagged default.
        AtomicReference<String> defaultHandlerRef = new AtomicReference<>("");

        // load default jar register
        URL resourceUrl = ProgramRegistryManager.class.getClassLoader().getResource("libraries/std/registry.yaml");
        // Fails with a NullPointerException carrying this message when the bundled registry is
        // absent from the classpath, before any file is parsed.
        Objects.requireNonNull(resourceUrl, "SDK registry not found in resources!");
        Path defaultRegistryPath = SourceManager.getFilePathFromResource("libraries/std/registry.yaml");
        parseRegistry(defaultRegistryPath, yaml, defaultHandlerRef);

        // load override registers
        if(!libraries.isEmpty()){
            List<SourceLibrary> reversedList = new ArrayList<>(libraries.values());
            // Parsing runs in reverse map order so the first library is merged last and wins
            // collisions: with libraries A then B, the order is std, B, A, so A's entry for a
            // shared service key replaces B's.
            Collections.reverse(reversedList);
            for(SourceLibrary lib: reversedList){
                Path registerPath = lib.getPath().resolve(REGISTRY_FILE_NAME);
                parseRegistry(registerPath, yaml, defaultHandlerRef);
            }
        }

        // prepare result
        Registry registry = new Registry();
        // Only each handler's URL survives into the result; the other fields of the handler entry
        // are dropped.
        yaml.getHandlers().forEach((k, v) -> registry.getHandlers().put(k, v.getUrl()));
        yaml.getServices().getNames().forEach((k, v) -> registry.getServices().put(k, v.getHandler()));
        yaml.getServices().getNames().forEach((k, v) -> {
            // Services without an authorization get no authorizations entry, rather than a null
            // value.
            if(v.getAuthorization() != null){
                registry.getAuthorizations().put(k, v.getAuthorization());
            }
        });
        registry.getAliases().putAll(yaml.getServices().getAliases());
        registry.setDefaultHandler(defaultHandlerRef.get());
        // authorizations
        yaml.getServices().getNames().forEach((k, v) -> {
            if(v.getAuthorization() != null) {
                registry.getAuthorizations().put(k, v.getAuthorization());
            }
        });
        // RPG programs aliases
        registry.getRpgProgramsAliases().putAll(yaml.getRpgPrograms().getAliases());

        return registry;
    }


    /**
     * Merges one registry file into the accumulated model, replacing entries with the same key and
     * leaving earlier keys this file lacks untouched.
     */
    private static void parseRegistry(Path registerPath, RegistryYaml yaml, AtomicReference<String> defaultHandlerRef) throws KokosException {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        // exists?
        if (Files.exists(registerPath)) {
            try{
                String content = Files.readString(registerPath, StandardCharsets.UTF_8);
                // Variable placeholders are substituted in the raw text before YAML parsing, so
                // they may appear anywhere in the file, keys included.
                String contentEvaluated = VariableManager.resolve(content);

                RegistryYaml registry = mapper.readValue(contentEvaluated, RegistryYaml.class);
                // add definitions from current registry to the existing one
                if(registry.getHandlers() != null) {
                    for (String key : registry.getHandlers().keySet()) {
                        HandlerYaml h = registry.getHandlers().get(key);
                        // When several handlers are flagged default across files, the last one
                        // parsed (the highest-precedence library) becomes the default.
                        if(h.isDefault()){
                            defaultHandlerRef.set(key);
                        }
                        // Whole entries are replaced by key; fields of an earlier handler with the
                        // same key are not merged.
                        yaml.getHandlers().put(key, h);
                    }
                }
                if(registry.getServices() != null) {
                    if(registry.getServices().getAliases() != null) {
                        yaml.getServices().getAliases().putAll(registry.getServices().getAliases());
                    }
                    if(registry.getServices().getNames() != null) {
                        yaml.getServices().getNames().putAll(registry.getServices().getNames());
                    }
                }

                if(registry.getRpgPrograms() != null && registry.getRpgPrograms().getAliases() != null) {
                    yaml.getRpgPrograms().getAliases().putAll(registry.getRpgPrograms().getAliases());
                }

            }
            catch (Exception e){
                throw new KokosException("Error during register mapping located into: " + registerPath, e);
            }
        }
    }


}
