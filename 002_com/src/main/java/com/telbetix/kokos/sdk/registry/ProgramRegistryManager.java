/*
 * Merges the registry.yaml files found in the source library directories into one Registry.
 * Libraries are read in reverse insertion order, and each file's entries are copied with put or
 * putAll, so when two libraries define the same key, the library inserted first into the map wins.
 * Each file's text goes through VariableManager.resolve before YAML parsing. Handlers, service
 * names, service aliases and RPG program aliases are gathered into one RegistryYaml and then
 * flattened into the Registry's plain maps.
 */
package com.telbetix.kokos.sdk.registry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class ProgramRegistryManager {

	public static final String REGISTRY_FILE_NAME = "registry.yaml";

	public static Registry loadRegistries(LinkedHashMap<String, SourceLibrary> libraries) throws KokosException {

		ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
		RegistryYaml r = new RegistryYaml();

		String defaultHandler = null;

		// With no libraries nothing is read, and the default handler stays null.
		if (!libraries.isEmpty()) {
			List<SourceLibrary> reversedList = new ArrayList<>(libraries.values());
			// Reversing makes earlier libraries overwrite later ones: if libraries A then B both
			// define handler h, B is merged first and A's entry then replaces it.
			Collections.reverse(reversedList);
			for (SourceLibrary lib : reversedList) {
				Path registerPath = lib.getPath().resolve(REGISTRY_FILE_NAME);
				if (Files.exists(registerPath)) {
					try {
						String content = Files.readString(registerPath, StandardCharsets.UTF_8);
						String contentEvaluated = VariableManager.resolve(content);
						RegistryYaml tempRegistry = objectMapper.readValue(contentEvaluated, RegistryYaml.class);

						if (tempRegistry.getHandlers()!=null) {
							for (String key : tempRegistry.getHandlers().keySet()) {
								HandlerYaml handlerYaml = tempRegistry.getHandlers().get(key);
								// The last default seen wins; within one file the order follows
								// the handlers map's iteration order.
								if (handlerYaml.isDefault()) {
									defaultHandler = key;
								}
								r.getHandlers().put(key, handlerYaml); 								
							}
						}

						if (tempRegistry.getServices() != null) {
							if (tempRegistry.getServices().getAliases() != null) {
								r.getServices().getAliases().putAll(tempRegistry.getServices().getAliases());
							}
							if (tempRegistry.getServices().getNames() != null) {
								r.getServices().getNames().putAll(tempRegistry.getServices().getNames());
							}
						}

						if(tempRegistry.getRpgPrograms()!=null && tempRegistry.getRpgPrograms().getAliases()!=null) {
							r.getRpgPrograms().getAliases().putAll(tempRegistry.getRpgPrograms().getAliases());
						}

					} catch (Exception e) {
						// Any failure in reading, variable resolution or parsing stops the whole
						// load, and the message names the file involved.
						throw new KokosException("Error during register mapping located into: "+registerPath.toString(), e);
					}
				}
			}
		}

		Registry registry = new Registry();

		// Only each handler's URL reaches the Registry, while each service keeps just its handler
		// key.
		r.getHandlers().forEach((k, v) -> registry.getHandlers().put(k, v.getUrl()));
		r.getServices().getNames().forEach((k, v) -> registry.getServices().put(k, v.getHandler()));
		r.getServices().getNames().forEach((k, v) -> {
			if(v.getAuthorization()!=null)
				registry.getAuthorizations().put(k, v.getAuthorization());
		});

		registry.getAliases().putAll(r.getServices().getAliases());
		registry.setDefaultHandler(defaultHandler);
		r.getServices().getNames().forEach((k, v) -> {
			if(v.getAuthorization()!=null)
				registry.getAuthorizations().put(k, v.getAuthorization());
		});
		registry.getRpgProgramsAliases().putAll(r.getRpgPrograms().getAliases());
		return registry;
	}
}
