/*
 * Builds an initialize response that advertises a fixed set of capabilities and defers the
 * initialized event until that response has been sent.
 */
package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.dap.model.Capabilities;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.InitializeResponse;
import com.telbetix.jardis.core.dap.model.InitializedEvent;

import java.io.IOException;

public class DapHandlersUtils {

    public static InitializeResponse createInitializeResponse(InitializeRequestArguments arguments, Context context) {
        InitializeResponse initializeResponse = new InitializeResponse();
        Capabilities capabilities = new Capabilities();
        initializeResponse.setBody(capabilities);
        capabilities.setSupportsConfigurationDoneRequest(true);
        capabilities.setSupportsEvaluateForHovers(true);
        capabilities.setSupportsSetVariable(true);
        capabilities.setSupportsCompletionsRequest(true);
        capabilities.setCompletionTriggerCharacters(
                new String[]{".", "["} // '.' for qualified names, '[' for indexes
        );
        capabilities.setSupportsCancelRequest(true);
        capabilities.setSupportsBreakpointLocationsRequest(true);
        capabilities.setSupportsStepInTargetsRequest(true);
        // The channel runs this only after sending the response and only when no exception
        // occurred, so the client sees initialized after initialize; an IOException while sending
        // is rethrown unchecked.
        initializeResponse.doAfterResponse = () -> {
            try {
                context.sendEvent(new InitializedEvent());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
        return initializeResponse;
    }

}
