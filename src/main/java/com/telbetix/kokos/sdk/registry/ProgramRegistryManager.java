/*
 * Builds one Registry by merging registry.yaml files: first the std registry bundled with the SDK,
 * then each library's file, all into a single RegistryYaml accumulator. parseRegistry resolves
 * variables in each file, maps the text with Jackson and copies every section into the accumulator
 * with putAll, so a key met in a later file replaces the earlier value. loadRegistries then
 * flattens the accumulator into the Registry's lookup maps and sets the default handler that
 * parsing recorded.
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
     * The libraries are read in reverse insertion order, so the first library is parsed last and
     * wins key clashes. For example, with libraries {a, b} the order is std, then b, then a, and a
     * handler defined in both b and a takes a's URL. An empty map gives the std registry alone.
     */
    public static Registry loadRegistries(LinkedHashMap<String, SourceLibrary> libraries) throws KokosException, URISyntaxException, IOException {
        RegistryYaml yaml = new RegistryYaml();
        // A mutable holder, so that parseRegistry can report back the key of the most recently
        // parsed handler flagged as default. It stays empty when no file flags one, and a flag in
        // a later file replaces an earlier one.
        AtomicReference<String> defaultHandlerRef = new AtomicReference<>("");

        // SDK
        URL resourceUrl = ProgramRegistryManager.class.getClassLoader().getResource("libraries/std/registry.yaml");
        // Fails fast with a NullPointerException when the bundled std registry is not on the
        // classpath, before the path lookup is tried.
        Objects.requireNonNull(resourceUrl, "SDK registry not found in resources!");

        Path defaultRegistryPath = SourceManager.getFilePathFromResource("libraries/std/registry.yaml");
        parseRegistry(defaultRegistryPath, yaml, defaultHandlerRef);

        if(!libraries.isEmpty()) {
            List<SourceLibrary> reversedList = new ArrayList<>(libraries.values());
            Collections.reverse(reversedList);

            for (SourceLibrary lib : reversedList) {
                // A library with no registry.yaml under its path is skipped without error by
                // parseRegistry.
                Path registerPath = lib.getPath().resolve(REGISTRY_FILE_NAME);
                parseRegistry(registerPath, yaml, defaultHandlerRef);
            }
        }

        Registry registry = new Registry();
        // Handlers are reduced to a map from name to URL, and services to a map from name to
        // handler key.
        yaml.getHandlers().forEach((k,v) -> {
            registry.getHandlers().put(k, v.getUrl());
        });

        yaml.getServices().getNames().forEach((k,v) -> {
            registry.getServices().put(k, v.getHandler());
        });

        yaml.getServices().getNames().forEach((k,v) -> {
            if(v.getAuthorization() != null){
                registry.getAuthorizations().put(k, v.getAuthorization());
            }
        });

        registry.getAliases().putAll(yaml.getServices().getAliases());
        // Entities that are null or have no handler are left out of the registry.
        yaml.getEntities().forEach((k,v) -> {
            if(v != null && v.getHandler() != null) {
                registry.getEntities().put(k, v.getHandler());
            }
        });

        registry.setDefaultHandler(defaultHandlerRef.get());

        yaml.getServices().getNames().forEach((k,v) -> {
            if(v.getAuthorization() != null){
                registry.getAuthorizations().put(k, v.getAuthorization());
            }
        });

        // RPG program aliases are copied as they are; nothing else from the rpgPrograms section is
        // used.
        registry.getRpgProgramsAliases().putAll(yaml.getRpgPrograms().getAliases());

        return registry;
    }

    /**
     * Reads the file at registerPath if it exists and merges its non-null sections into yaml. A
     * missing file leaves both yaml and defaultHandlerRef unchanged.
     */
    private static void parseRegistry(Path registerPath, RegistryYaml yaml, AtomicReference<String> defaultHandlerRef) throws KokosException {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        if(Files.exists(registerPath)) {
            try {
                String content = Files.readString(registerPath, StandardCharsets.UTF_8);

                // Apply Sys Var
                String contentEvaluated = VariableManager.resolve(content);

                RegistryYaml registry = mapper.readValue(contentEvaluated, RegistryYaml.class);

                // A section is null when the YAML names it with no value, because the setter then
                // replaces the default empty container. That is why each section is checked before
                // it is merged.
                if(registry.getHandlers() != null) {
                    // Handlers
                    for (String key : registry.getHandlers().keySet()) {
                        HandlerYaml h = registry.getHandlers().get(key);
                        if (h.isDefault()) {
                            // Added as default handler
                            defaultHandlerRef.set(key);
                        }
                        yaml.getHandlers().put(key, h);
                    }
                }

                if(registry.getServices() != null) {
                    // Services
                    if (registry.getServices().getAliases() != null) {
                        yaml.getServices().getAliases().putAll(registry.getServices().getAliases());
                    }

                    if (registry.getServices().getNames() != null) {
                        yaml.getServices().getNames().putAll(registry.getServices().getNames());
                    }
                }

                if(registry.getEntities() != null) {
                    // Entities
                    yaml.getEntities().putAll(registry.getEntities());
                }

                if(registry.getRpgPrograms() != null && registry.getRpgPrograms().getAliases() != null) {
                    // RPG
                    yaml.getRpgPrograms().getAliases().putAll(registry.getRpgPrograms().getAliases());
                }
            } catch (Exception e) {
                // Any failure while reading, resolving or mapping, including an unchecked one, is
                // wrapped together with the file path so the failing registry can be found.
                throw new KokosException("Error during register mapping located into: " + registerPath, e);
            }
        }
    }

}
