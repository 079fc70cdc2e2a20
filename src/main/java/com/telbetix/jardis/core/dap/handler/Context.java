package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.dap.model.Event;

import java.io.IOException;
import java.util.Map;

/**
 * Handler-side view of a debug adapter connection: lets a handler push events and share state
 * within one request.
 */
public interface Context extends com.telbetix.jardis.core.Context{

    void sendEvent(Event event) throws IOException;

    // Used to share information there daap request to respons and related events.
    Map getRequestAttributes();
}
