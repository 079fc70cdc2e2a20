package com.telbetix.kokos.me.entrypoint.restapi;

import com.telbetix.kokos.conductor.ConductorCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

/**
 * 
 * Micro-executor main.
 * Uses the RestApi component to manage the http access.
 * 
 * 
 */
public class Main {

	private static final String ME_ID = "me-java-poc-workflow";

	public static void main(String[] args) throws Exception {
		// The conductor is created before the server starts so its settings are read and logged at
		// startup.
		ConductorCaller.getInstance();
		RestApi.startServer(ME_ID, MicroExecutorConfiguration.class);
	}
}
