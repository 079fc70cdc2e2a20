/*
 * Builds the dispatcher's Registry by merging the registry.yaml in each source library root with
 * the built-in DispatcherRegistry entries. Each file's text is variable-resolved, parsed into
 * RegistryYaml and merged with put/putAll. The merged YAML is then flattened into handler URLs,
 * service-to-handler names and aliases. Any failure reading or parsing a file is rethrown as
 * KokosException naming that file.
 */
package com.telbetix.kokos.dispatcher.registry;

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

	public static Registry loadRegistries(LinkedHashMap<String, SourceLibrary> libraries) throws KokosException {
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
		RegistryYaml yaml = new RegistryYaml();
		String defaultHandler = null;
		if (!libraries.isEmpty()) {
			List<SourceLibrary> reversedList = new ArrayList<>(libraries.values());
			// Reversing makes the first library in the map the last one merged, so it wins; e.g.
			// if A then B both define handler h, B's entry is put first and A's overwrites it.
			Collections.reverse(reversedList);
			for (SourceLibrary lib : reversedList) {
				Path registerPath = lib.getPath().resolve("registry.yaml");
				if (Files.exists(registerPath)) {
					try {
						String content = Files.readString(registerPath, StandardCharsets.UTF_8);
						String contentEvaluated = VariableManager.resolve(content);
						RegistryYaml registry = mapper.readValue(contentEvaluated, RegistryYaml.class);
						if (registry.getHandlers() != null) {
							for (String key : registry.getHandlers().keySet()) {
								HandlerYaml h = registry.getHandlers().get(key);
								// The last default seen wins, so a default in an earlier library
								// replaces one from a later library.
								if (h.isDefault()) {
									defaultHandler = key;
								}
								yaml.getHandlers().put(key, h);
							}
						}
						if (registry.getServices() != null) {
							if (registry.getServices().getAliases() != null) {
								yaml.getServices().getAliases().putAll(registry.getServices().getAliases());
							}
							if (registry.getServices().getNames() != null) {
								yaml.getServices().getNames().putAll(registry.getServices().getNames());
							}
						}
					} catch (Exception e) {
						throw new KokosException("Error during register mapping located into: " + registerPath.toString(), e);
					}
				}
			}
		}
		Registry registry = new Registry();
		yaml.getHandlers().forEach((k, v) -> registry.getHandlers().put(k, v.getUrl()));
		yaml.getServices().getNames().forEach((k, v) -> registry.getServices().put(k, v.getHandler()));
		registry.getAliases().putAll(yaml.getServices().getAliases());
		registry.setDefaultHandler(defaultHandler);
		DispatcherRegistry dispatcherRegistry = new DispatcherRegistry();
		// Added after the YAML values, so a built-in dispatcher entry replaces any YAML entry with
		// the same key.
		registry.getHandlers().putAll(dispatcherRegistry.getHandlers());
		registry.getServices().putAll(dispatcherRegistry.getServices());
		registry.getAliases().putAll(dispatcherRegistry.getAliases());
		return registry;
	}

}
