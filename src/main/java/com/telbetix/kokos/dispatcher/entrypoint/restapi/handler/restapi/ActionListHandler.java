package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi;

import com.telbetix.kokos.dispatcher.configuration.ActionAliasConfiguration;
import com.telbetix.kokos.dispatcher.model.ActionsConfig;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.ByteBuffer;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Returns the list of available actions for the caller's environment.
 *
 * <p>Note: handler reads {@code __kokos_user} from the request attributes; if the
 * attribute is absent, a NullPointerException is thrown.
 */
public class ActionListHandler extends Handler.Abstract {

    private ActionAliasConfiguration actionAliasConfiguration;

    public ActionListHandler(ActionAliasConfiguration actionAliasConfiguration) {
        this.actionAliasConfiguration = actionAliasConfiguration;
    }

    /**
     * Handles the action list request by returning the action configuration as JSON.
     *
     * @param request  the request
     * @param response the response
     * @param callback the callback completing the response
     * @return always true
     * @throws Exception if handling fails
     */
    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        // Resolve user for environment-specific action list from __kokos_user
        KokosUser user = (KokosUser) request.getAttribute("__kokos_user");
        // The caller's app selects which environment's actions are listed; with no user attribute
        // this throws before any response is written.
        ActionsConfig actionsConfig = this.actionAliasConfiguration.getActionsConfigByEnv(user.getApp());
        // getBytes() with no argument encodes with the JVM's default charset, so non-ASCII names
        // depend on that setting.
        byte[] byteArray = ObjectMapperWrapper.getWriter().writeValueAsString(actionsConfig).getBytes();
        // Always returns 200 OK with JSON body containing full config for this env
        response.setStatus(200);
        // last=true ends the response in this one write, and Jetty completes the callback when the
        // write finishes.
        response.write(true, ByteBuffer.wrap(byteArray), callback);
        return true;
    }
}
