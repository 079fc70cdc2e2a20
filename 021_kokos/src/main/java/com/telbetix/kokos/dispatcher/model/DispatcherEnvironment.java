/*
 * Extends Environment with a service and program Registry. The copy constructor takes the configs,
 * libraries, develop setting and data sources from an existing Environment. Both constructors
 * start with an empty Registry, so getRegistry returns non-null until setRegistry replaces it.
 */
package com.telbetix.kokos.dispatcher.model;

import com.telbetix.kokos.sdk.model.Environment;
import com.telbetix.kokos.sdk.model.registry.Registry;

public class DispatcherEnvironment extends Environment {

    private Registry registry;

    public DispatcherEnvironment(Environment env) {
        super.setConfigs(env.getConfigs());
        super.setLibraries(env.getLibraries());
        super.setDevelop(env.getDevelop());
        super.setDataSources(env.getDataSources());
        this.registry = new Registry();
    }

    public DispatcherEnvironment() {
        this.registry = new Registry();
    }

    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }
}
