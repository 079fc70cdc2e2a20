package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.FunDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;
import com.telbetix.kokos.sdk.util.HeaderManager;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.mapper.AppMapper;
import com.telbetix.kokos.sdk.util.mapper.BatchContextMapper;
import com.telbetix.kokos.sdk.util.mapper.KokosUserMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Request;

/**
 * The /api/{app}/v3/executeFun and /api/{app}/v3/executeBatchFun routes: the body is the FUN
 * alone; the app is the one of this micro executor named in the path; the user and batch come in
 * the X-Data-Auth, X-Data-Auth-Properties and X-Data-Batch headers (each a JSON object, Base64
 * encoded), as a forward-auth proxy sets them.
 */
public class ExecuteFunHandlerV3 extends ExecuteFunHandler {

  private static final Pattern PATH = Pattern.compile("/api/([a-zA-Z0-9_\\-]+)/v3/(.*)");
  private static final String EXECUTE_BATCH_FUN = "executeBatchFun";
  private static final String EXECUTE_FUN = "executeFun";

  public ExecuteFunHandlerV3(IServiceCaller serviceCaller) {
    super(false, serviceCaller, "v3");
  }

  @Override
  protected boolean isBatch(Request request) {
    Matcher matcher = PATH.matcher(Request.getPathInContext(request));
    return matcher.matches() && EXECUTE_BATCH_FUN.equals(matcher.group(2));
  }

  @Override
  protected ExecuteFunPayloadDTO readPayload(Request request) throws IOException {
    Matcher matcher = PATH.matcher(Request.getPathInContext(request));
    if (!matcher.matches() || !(EXECUTE_FUN.equals(matcher.group(2)) || EXECUTE_BATCH_FUN.equals(matcher.group(2)))) {
      throw new IOException("unknown route " + Request.getPathInContext(request));
    }
    String appId = matcher.group(1);
    Map<String, App> apps = MicroExecutorBaseConfiguration.getInstance().getApps();
    App app = apps != null ? apps.get(appId) : null;
    if (app == null) {
      throw new IOException("unknown app " + appId);
    }

    ExecutionContextDTO context = new ExecutionContextDTO();
    context.setApp(AppMapper.toDTO(app));
    context.setUser(KokosUserMapper.toDTO(KokosUserMapper.fromDTO(new PropertiesKokosUserDTO(
        header(request, HeaderManager.V3.AUTH), header(request, HeaderManager.V3.AUTH_PROPERTIES)))));
    if (context.getUser().getApp() == null) {
      context.getUser().setApp(appId);
    }
    context.setBatchContext(BatchContextMapper.toDTO(BatchContextMapper.fromDTO(header(request, HeaderManager.V3.BATCH))));
    return new ExecuteFunPayloadDTO(BodyParser.getJsonBodyAsPOJO(request, FunDTO.class), context);
  }

  private static Map<String, String> header(Request request, HeaderManager.V3 header) throws IOException {
    String value = request.getHeaders().get(header.getName());
    if (value == null || value.isBlank()) {
      return Map.of();
    }
    try {
      return ObjectMapperWrapper.getReader().forType(new TypeReference<Map<String, String>>() {})
          .readValue(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
    } catch (IllegalArgumentException e) {
      throw new IOException("invalid " + header.getName() + " header", e);
    }
  }
}
