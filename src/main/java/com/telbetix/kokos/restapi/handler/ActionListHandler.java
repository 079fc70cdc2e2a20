/*
 * Returns the app's cached action configuration as JSON with status 200. The app comes from the
 * request's execution context, and the shared ActionAliasConfiguration loads the configuration on
 * first use. A load failure is not caught here, so it propagates out of handle.
 */
package com.telbetix.kokos.restapi.handler;

import com.telbetix.kokos.restapi.config.ActionAliasConfiguration;
import com.telbetix.kokos.restapi.model.ActionsConfig;
import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.ByteBuffer;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ActionListHandler extends Handler.Abstract {
    private final ActionAliasConfiguration actionAliasConfiguration;

    public ActionListHandler(ActionAliasConfiguration actionAliasConfiguration) {
        this.actionAliasConfiguration = actionAliasConfiguration;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        ExecutionContext context = ExecutionContextManager.createContext(request, new ServiceCaller());
        String app = context.getUser().getApp();

        ActionsConfig actionsConfig = actionAliasConfiguration.getActionsConfigByEnv(app);

        // String.getBytes() with no argument uses the platform's default charset.
        byte[] byteArray = ObjectMapperWrapper.getWriter().writeValueAsString(actionsConfig).getBytes();

        response.setStatus(200);
        response.write(true, ByteBuffer.wrap(byteArray), callback);

        return true;
    }
}
