/*
 * Adapts the in-memory endpoint to the language server protocol. Request and notification messages
 * that come out of the channel are treated as events. ResponseMessage payloads answer the pending
 * call and count as successful only when they carry no error. sendRequestMessage tags each request
 * with a random UUID id and returns the result field, while sendNotificationMessage sends a
 * message without an id through the same sendObject path.
 */
package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.commons.JardisResponse;
import com.telbetix.jardis.core.lsp.handler.LspHandledMethod;
import com.telbetix.jardis.core.lsp.model.NotificationMessage;
import com.telbetix.jardis.core.lsp.model.RequestMessage;
import com.telbetix.jardis.core.lsp.model.ResponseMessage;

import java.io.IOException;
import java.util.UUID;

/**
 * Jardis Memory Lsp
 */
public class JardisMemoryLsp extends JardisMemory<Object, Object> {
    @Override
    public void notifyLocker(StringBuilder locker) {
        // Wakes every thread waiting on locker.
        locker.notifyAll();
    }
    
    public <T> T sendRequestMessage(LspHandledMethod method, Object params, Class<T> responseType) throws IOException, InterruptedException {
    	verifyStarted();
    	
        RequestMessage requestMessage = new RequestMessage<>();
        // A fresh random UUID string per request serves as its message id.
        requestMessage.setId(UUID.randomUUID().toString());
        requestMessage.setMethod(method.name());
        requestMessage.setParams(params);
        
        ResponseMessage responseMessage = sendObject(requestMessage, ResponseMessage.class);
        if (responseMessage.getError() != null) {
            throw new IOException(responseMessage.getError().getMessage());
        } else {
            return (T) responseMessage.getResult();
        }
    }

    public void sendNotificationMessage(LspHandledMethod method, Object params) throws IOException, InterruptedException {
    	verifyStarted();
    	
        NotificationMessage notificationMessage = new NotificationMessage();
        notificationMessage.setMethod(method.name());
        notificationMessage.setParams(params);

        sendObject(notificationMessage, String.class);
    }

    @Override
    public JardisResponse<Object> convertJardisResponse(Object message) {
        if (message instanceof ResponseMessage) {
            ResponseMessage responseMessage = (ResponseMessage) message;
            JardisResponse<Object> jardisResponse = new JardisResponse<>(responseMessage);
            jardisResponse.setSuccess(responseMessage.getError() == null);
            jardisResponse.setMessage(responseMessage.getError() != null ? responseMessage.getError().getMessage() : "");
            return jardisResponse;
        } else {
            // Any other payload that isEvent lets through is rejected here, inside sendPayload,
            // with an IllegalArgumentException naming its class.
            throw new IllegalArgumentException(message.getClass() + " not handled");
        }
    }

    @Override
    public boolean isEvent(Object payload) {
        // Both notifications and requests coming from the server side are routed to the event
        // consumer, not to the pending response.
        if (payload instanceof NotificationMessage) {
            return true;
        }
        if (payload instanceof RequestMessage) {
            return true;
        }
        return false;
    }
}
