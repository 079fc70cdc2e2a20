/*
 * Answers a forward-auth request with a 200 status and no body. It reads the user stored on the
 * request, looks up the app whose id comes from the URI, and sends their properties back as four
 * serialized response headers.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.dto.PropertiesAppDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;
import com.telbetix.kokos.sdk.util.HeaderManager;
import com.telbetix.kokos.sdk.util.mapper.AppMapper;
import com.telbetix.kokos.sdk.util.mapper.KokosUserMapper;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ForwardAuthHandler extends Handler.Abstract {

  @Override
  public boolean handle(Request request, Response response, Callback callback) throws Exception {

    // Reads the user that an earlier step stored under this attribute key; the cast throws
    // ClassCastException if another type was stored there.
    KokosUser user = (KokosUser) request.getAttribute("__kokos_user");

    String appKey = HandlerUtils.extractApplicationIdFromURI(request);
    App app = KokosDispatcherConfiguration.getApp(appKey);

    PropertiesKokosUserDTO userDTO = KokosUserMapper.toPropertiesDTO(user);
    PropertiesAppDTO appDTO = AppMapper.toPropertiesDTO(app);

    HttpFields.Mutable headers = response.getHeaders();
    // add appends rather than replaces, so any value already set for these names stays beside the
    // new one.
    headers.add(HeaderManager.V3.AUTH.getName(), HandlerUtils.serializeMap(userDTO.getAuthProperties()));
    headers.add(HeaderManager.V3.AUTH_PROPERTIES.getName(), HandlerUtils.serializeMap(userDTO.getAuthAdditionalProperties()));
    headers.add(HeaderManager.V3.LIBS.getName(), HandlerUtils.serializeMap(appDTO.getLibsProperties()));
    headers.add(HeaderManager.V3.CONFIG.getName(), HandlerUtils.serializeMap(appDTO.getAppConfigProperties()));

    response.setStatus(HttpStatus.OK_200);
    // Completing the callback finishes the response, and returning true marks the request as
    // handled.
    callback.succeeded();

    return true;
  }
}
