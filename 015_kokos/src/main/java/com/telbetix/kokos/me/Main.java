/*
 * Starts the REST server under the ID in ME_ID, configured by MicroExecutorConfiguration; main
 * does not catch any startup exception.
 */
package com.telbetix.kokos.me;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

/**
 * Class used to start the micro executor
 */
public class Main {
	private static final String ME_ID = "me-java-si-vmsistemi";

	public static void main(String[] args) throws Exception {

		RestApi.startServer(ME_ID, MicroExecutorConfiguration.class);
	}
}
