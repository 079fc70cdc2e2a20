/*
 * The static block runs once when the class is first initialised, before any subclass, and sets
 * the JVM-wide java.naming.factory.initial property so JNDI lookups use this context factory.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCobolService extends KokosService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCobolService.class);
	private static final String JNDI_CTX_FACTORY_PROPERTY = "org.osjava.sj.SimpleContextFactory";

	static {
		LOGGER.info("Checking requirements");

		// JNDI SETUP
		System.setProperty("java.naming.factory.initial",
				JNDI_CTX_FACTORY_PROPERTY);

	}

}
