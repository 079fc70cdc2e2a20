/*
 * Reloads an app's actions on request and replies with a TelbetixFeedback holding one message. The
 * app comes from the execution context. readLegacyConfig runs first, then the shared
 * ActionAliasConfiguration drops and reloads that app's YAML. Any exception is logged and turned
 * into a 500 feedback with an error message, so handle always reports the request as handled.
 */
package com.telbetix.kokos.restapi.handler;

import com.telbetix.kokos.restapi.config.ActionAliasConfiguration;
import com.telbetix.kokos.restapi.util.ConfigReader;
import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.ByteBuffer;
import java.util.List;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionReloadHandler extends Handler.Abstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionReloadHandler.class);

    private final ActionAliasConfiguration actionAliasConfiguration;
    /**
     * Created per handler instance; its readLegacyConfig is called on every reload request.
     */
    private final ConfigReader configReader;

    public ActionReloadHandler(ActionAliasConfiguration actionAliasConfiguration) {
        this.actionAliasConfiguration = actionAliasConfiguration;
        this.configReader = new ConfigReader();
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        try {
            ExecutionContext context = ExecutionContextManager.createContext(request, new ServiceCaller());
            String app = context.getUser().getApp();
            LOGGER.info("Reloading all actions from LOA39 for app '{}'", app);

            // If this throws, reloadConfigurations is never reached and the app's cached entry
            // stays as it was.
            configReader.readLegacyConfig(context);
            // After this, the action and action-list handlers read the new configuration, because
            // they share this instance.
            actionAliasConfiguration.reloadConfigurations(app);

            // The success reply uses mode TN with INFO gravity.
            TelbetixMessage message = TelbetixMessageBuilder.builder()
                    .mode(TelbetixMessage.TelbetixMessageMode.TN)
                    .message("Actions reloaded successfully for app '" + app + "'")
                    .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                    .build();
            writeFeedback(response, callback, 200, message);
        } catch (Exception e) {
            LOGGER.error("Failed to reload actions: {}", e.getMessage(), e);
            // A null or blank exception message is replaced by "Action reload failed", so the
            // client always receives some text.
            String errorMessage = e.getMessage() != null && !e.getMessage().isBlank()
                    ? e.getMessage()
                    : "Action reload failed";
            // The failure reply uses mode PN with ERROR gravity, unlike the TN and INFO success
            // reply.
            TelbetixMessage message = TelbetixMessageBuilder.builder()
                    .mode(TelbetixMessage.TelbetixMessageMode.PN)
                    .message(errorMessage)
                    .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                    .build();
            writeFeedback(response, callback, 500, message);
        }

        return true;
    }

    /**
     * Wraps one message in an TelbetixFeedback and writes it as the complete response body with the
     * given status.
     */
    private void writeFeedback(Response response, Callback callback, int status, TelbetixMessage message) throws Exception {
        TelbetixFeedback feedback = new TelbetixFeedback();
        feedback.setMessages(List.of(message));

        // The feedback is serialized with the shared writer, and the bytes are the complete body,
        // written with last=true.
        byte[] body = ObjectMapperWrapper.getWriter().writeValueAsBytes(feedback);
        response.setStatus(status);
        response.write(true, ByteBuffer.wrap(body), callback);
    }
}
