/*
 * Application-scoped, CDI-managed form of the pooled connection factory. The container calls init
 * after injection and shutdown before destruction. A ClearObjectPool event empties the pool. The
 * configuration is looked up from the injected Instance each time it is asked for.
 */
package com.telbetix.as400.telbetix.connector;

import com.telbetix.as400.telbetix.connector.pool.ClearObjectPool;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

@ApplicationScoped
public class ConnectionFactoryImpl
        extends ConnectionFactoryNoCdiImpl {

	private static final long serialVersionUID = 1L;

	@Inject
    private Instance<Configuration> configurationInstance;

	@Override
	@PostConstruct
    public void init() {
        super.init();
    }

	@Override
	@PreDestroy
    public void shutdown() {
        super.shutdown();
    }

    @Override
    public void clear(@Observes ClearObjectPool clearObjectPool) throws UnsupportedOperationException, Exception {
        getObjectPool().clear();
    }

    @Override
    public Configuration getConfiguration() {
        // Resolved again on every call, and init calls it several times, so each read uses
        // whatever Configuration the container supplies at that moment.
        return configurationInstance.get();
    }
}
