/*
 * Starts the SDK's micro executor REST server under the id me-java-as400proxy, using the SDK's
 * base configuration class, after replacing the handler for the /workz path with WorkzHandler.
 */
package com.telbetix.kokos.as400proxy;

import com.telbetix.kokos.as400proxy.handler.WorkzHandler;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

/**
 * me-java-as400proxy: the SDK's micro executor with the proxy's host check on /workz.
 */
public class Main {

	private static final String ME_ID = "me-java-as400proxy";

	public static void main(String[] args) throws Exception {
		MicroExecutorStartupContext<MicroExecutorConfiguration> context = new MicroExecutorStartupContext<>(ME_ID,
				MicroExecutorConfiguration.class);
		// Registered before startServer, so the server starts with this handler in place of the
		// default one for /workz.
		context.getHandlersOverride().put("/workz", new WorkzHandler());
		RestApi.startServer(context);
	}
}
