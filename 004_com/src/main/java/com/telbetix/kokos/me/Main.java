/*
 * Starts the REST API server for the micro executor with id me-java-as400proxy, configured by
 * MicroExecutorConfiguration.
 */
package com.telbetix.kokos.me;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

public class Main {
	private static final String ME_ID = "me-java-as400proxy";

	public static void main(String[] args) throws Exception {
		RestApi.startServer(ME_ID, MicroExecutorConfiguration.class);
	}
}
