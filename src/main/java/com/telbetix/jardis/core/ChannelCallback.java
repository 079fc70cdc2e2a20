/*
 * Contract through which a channel gives a protocol layer its helper and handler, each received
 * payload, cleanup, and a shutdown listener.
 */
package com.telbetix.jardis.core;

import java.io.IOException;
import java.util.function.Consumer;

public interface ChannelCallback<ProtocolHandler extends Handler> {
    
    void onInit(ChannelCallbackHelper helper, ProtocolHandler protocolHandler);

    void cleanup();

    void handleReceivedPayload(String payload) throws IOException;

    void clientShutdowining(Consumer<ChannelCallback> consumer);
    
}
