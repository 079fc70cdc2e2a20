/*
 * Loads a registry from the source libraries through the SDK manager, then merges in the handlers,
 * services, aliases, RPG program aliases and entities of a new DispatcherRegistry.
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

    public static Registry loadRegistries(LinkedHashMap<String, SourceLibrary> sourceLibraries) throws KokosException, URISyntaxException, IOException {
        // Exceptions from loading reach the caller unchanged.
        Registry registry = ProgramRegistryManager.loadRegistries(sourceLibraries);
        DispatcherRegistry dispatcherRegistry = new DispatcherRegistry();
        // Dispatcher entries are copied in after loading, so putAll lets a dispatcher key replace
        // a library entry with the same key.
        registry.getHandlers().putAll(dispatcherRegistry.getHandlers());
        registry.getServices().putAll(dispatcherRegistry.getServices());
        registry.getAliases().putAll(dispatcherRegistry.getAliases());
        registry.getRpgProgramsAliases().putAll(dispatcherRegistry.getRpgProgramsAliases());
        registry.getEntities().putAll(dispatcherRegistry.getEntities());
        return registry;
    }
}
