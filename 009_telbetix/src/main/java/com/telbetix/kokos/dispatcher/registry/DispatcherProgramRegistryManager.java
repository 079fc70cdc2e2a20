/*
 * Builds the full program registry in two steps. First it loads the registry from the given
 * libraries. Then it copies the entries of a fresh DispatcherRegistry into the handlers, services,
 * aliases and RPG program alias maps.
 */
package com.telbetix.kokos.dispatcher.registry;

import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.registry.ProgramRegistryManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;

public class DispatcherProgramRegistryManager {

	public static Registry loadRegistries(LinkedHashMap<String, SourceLibrary> libraries)
			throws KokosException, URISyntaxException, IOException {
		Registry registry = ProgramRegistryManager.loadRegistries(libraries);

		DispatcherRegistry dispatcherRegistry = new DispatcherRegistry();

		// putAll runs after the library load, so a dispatcher entry replaces any library entry
		// that has the same key.
		registry.getHandlers().putAll(dispatcherRegistry.getHandlers());
		registry.getServices().putAll(dispatcherRegistry.getServices());
		registry.getAliases().putAll(dispatcherRegistry.getAliases());
		registry.getRpgProgramsAliases().putAll(dispatcherRegistry.getRpgProgramsAliases());

		return registry;
	}
}
