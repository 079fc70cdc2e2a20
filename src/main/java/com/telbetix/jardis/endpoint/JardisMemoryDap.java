/*
 * Adapts the in-memory endpoint to the debug adapter protocol. Event payloads go to the event
 * consumer, and Response payloads are wrapped as JardisResponse with their success flag and
 * message. sendCommand builds a Request from a Command and its arguments and hands it to
 * sendObject.
 */
package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.commons.JardisResponse;
import com.telbetix.jardis.core.dap.model.Command;
import com.telbetix.jardis.core.dap.model.Event;
import com.telbetix.jardis.core.dap.model.Request;
import com.telbetix.jardis.core.dap.model.Response;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jardis Memory Dap
 */
public class JardisMemoryDap extends JardisMemory<Response, Event> {
	private static final Logger LOGGER = LoggerFactory.getLogger(JardisMemoryDap.class);

    public JardisMemoryDap(JardisConfiguration jardisConfiguration) {
		super(jardisConfiguration);
	}

	public JardisMemoryDap() {
		super();
    }

    @Override
    public void notifyLocker(StringBuilder locker) {
        // Wakes only one thread waiting on locker.
        locker.notify();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public JardisResponse convertJardisResponse(Response message) {
        // Copies the success flag and message from the DAP response, so sendObject can throw on
        // failure with that message.
        JardisResponse<Response> jardisResponse = new JardisResponse<>(message);
        jardisResponse.setMessage(message.getMessage());
        jardisResponse.setSuccess(message.isSuccess());
        return jardisResponse;
    }

    @Override
    public boolean isEvent(Object payload) {
        if (payload instanceof Event) {
        	LOGGER.info("received event: {}", ((Event) payload).getEvent());
            return true;
        }
        return false;
    }

	@SuppressWarnings("rawtypes")
	public <T> T sendCommand(Command command, Object arguments, Class<T> responseType) throws IOException, InterruptedException {
    	LOGGER.info("sendCommand: {}", command.getSerializedValue());
		LOGGER.debug("arguments: {}", arguments);
    	
        verifyStarted();

        Request request = new Request<>();
        request.setCommand(command.getSerializedValue());
        request.setArguments(arguments);
		
        return sendObject(request, responseType);
    }
	
}
