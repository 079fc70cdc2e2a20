package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi;

import com.telbetix.kokos.dispatcher.configuration.ActionAliasConfiguration;
import com.telbetix.kokos.sdk.model.KokosUser;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Triggers a reload of the action configurations.
 *
 * <p>Expects the {@code __kokos_user} attribute already present on the request;
 * no alias is required. Always responds with an empty 200 after reload attempt.
 */
public class ActionReloadHandler extends Handler.Abstract {

    private ActionAliasConfiguration actionAliasConfiguration;

    public ActionReloadHandler(ActionAliasConfiguration actionAliasConfiguration) {
        this.actionAliasConfiguration = actionAliasConfiguration;
    }


    /**
     * Handles the action reload request to reload action configurations.
     *
     * @param request  the request
     * @param response the response
     * @param callback the callback completing the response
     * @return always true
     * @throws Exception if handling fails
     */
    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        // Reload configurations for the caller environment only, then return 200 (empty body)
        KokosUser user = (KokosUser) request.getAttribute("__kokos_user");
        // Only the caller's app is reloaded. If the reload throws, the exception propagates before
        // the status is set, so no 200 is sent.
        this.actionAliasConfiguration.reloadConfigurations(user.getApp());
        response.setStatus(200);
        // A null buffer with last=true ends the response with an empty body and completes the
        // callback.
        response.write(true, null, callback);
        return true;
    }
}
