/*
 * Lets a callback send a payload back to the client and read the configuration.
 */
package com.telbetix.jardis.core;

import java.io.IOException;

public interface ChannelCallbackHelper {

	void sendPayload(Object payload) throws IOException;
	
	JardisConfiguration getConfiguration();

}
