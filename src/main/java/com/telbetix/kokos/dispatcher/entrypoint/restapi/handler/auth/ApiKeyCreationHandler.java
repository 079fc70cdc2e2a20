/*
 * Issues an API key for the user that an earlier authentication step stored on the request. It
 * copies session, app and device from that user into a claim map tagged as an API key token. When
 * the user's app has custom authentication enabled, it also adds a JSON properties claim. It then
 * asks the auth manager to create or update the key for the username and returns the key as the
 * single child of a data tree serialized as JSON.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.TelbetixAuthManager;
import com.telbetix.kokos.auth.model.Claims;
import com.telbetix.kokos.auth.model.TokenTypes;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ApiKeyCreationHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // The user comes from the attribute that AuthHandler sets after a successful check, so
        // this handler must run behind it.
        KokosUser user = (KokosUser)request.getAttribute(AuthHandler.KOKOS_USER_ATTRIBUTE);
        ExecutionContext context = KokosDispatcherConfiguration.createContext(user);
        Map<String, String> claims = new HashMap<>();
        claims.put(Claims.SESSION_ID.name(), context.getUser().getSessionId());
        claims.put(Claims.APP.name(), context.getUser().getApp());
        claims.put(Claims.DEVICE.name(), context.getUser().getDevice());
        claims.put(Claims.TOKEN_TYPE.name(), TokenTypes.API_KEY.name());
        Properties properties = new Properties();
        App env = context.getApp();
        // The PROPERTIES claim is added only when authentication, its custom part and its enabled
        // flag are all present; otherwise the claim map holds four entries.
        if (env.getAuthentication() != null && env.getAuthentication().getCustomAuthentication() != null && env.getAuthentication().getCustomAuthentication().isEnabled()) {
            Map<String, String> serviceParams = RegexManager.parseKeyValueBetweenBrackets(env.getAuthentication().getCustomAuthentication().getServiceParams());
            // A missing CCSID entry is skipped here, since Properties rejects null values with an
            // exception.
            if (serviceParams.get("CCSID") != null) {
                properties.put("AS400_CCSID", serviceParams.get("CCSID"));
            }
            // With custom authentication on but no CCSID given, the claim still holds the JSON of
            // an empty Properties object.
            claims.put(Claims.PROPERTIES.name(), ObjectMapperWrapper.getWriter().writeValueAsString(properties));
        }

        String apiKey = new TelbetixAuthManager().createOrUpdateApiKey(context.getUser().getUsername(), claims, null);

        TelbetixDataTree tree = new TelbetixDataTree();
        tree.setChildren(List.of(TelbetixDataNodeBuilder.builder().obj("","").value(apiKey).build()));

        response.setStatus(HttpStatus.OK_200);
        // The response is written as the last content, which completes the exchange through the
        // callback.
        response.write(true, ByteBuffer.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(tree)), callback);
        return true;
    }
}
