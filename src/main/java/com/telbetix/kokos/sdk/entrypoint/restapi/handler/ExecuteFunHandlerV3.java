package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.FunDTO;

import java.io.IOException;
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

  /**
   * Group 1 is the app and group 2 the rest of the path, e.g. "/api/crm/v3/executeFun" gives "crm"
   * and "executeFun". A further slash stays in group 2 and matches no route.
   */
  private static final Pattern PATH = Pattern.compile("/api/([a-zA-Z0-9_\\-]+)/v3/(.*)");
  private static final String EXECUTE_BATCH_FUN = "executeBatchFun";
  private static final String EXECUTE_FUN = "executeFun";

  public ExecuteFunHandlerV3(IServiceCaller serviceCaller) {
    // The batch flag passed here is not used, since isBatch is overridden.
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
    // An unknown route is answered with 400.
    if (!matcher.matches() || !(EXECUTE_FUN.equals(matcher.group(2)) || EXECUTE_BATCH_FUN.equals(matcher.group(2)))) {
      throw new IOException("unknown route " + Request.getPathInContext(request));
    }
    ExecutionContextDTO context;
    try {
      context = ExecutionContextManager.createContextDTO(request, matcher.group(1));
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage(), e);
    }
    return new ExecuteFunPayloadDTO(BodyParser.getJsonBodyAsPOJO(request, FunDTO.class), context);
  }
}
