/*
 * Answers a FUN call. handle reads the FUN text from a JSON or form body, decides from the query
 * and the Accept header whether to run asynchronously and in core format, and passes it to
 * dispatchFUN. dispatchFUN lets a FUN that matches one of the app's public-service patterns run as
 * an anonymous user of that app; otherwise it runs AuthHandler first. In either case it runs the
 * FUN only when the request attribute "__kokos_user" holds a user. Body errors answer 400,
 * dispatch errors answer 500, and every return in handle is true, so the request counts as
 * handled.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler;

import com.telbetix.kokos.dispatcher.caller.FunService;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.AuthHandler;
import com.telbetix.kokos.dispatcher.metrics.Metrics;
import com.telbetix.kokos.dispatcher.metrics.MetricsType;
import com.telbetix.kokos.dispatcher.model.ExecuteFunRequestDTO;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

/**
 * Jetty handler that parses a FUN from the request body and dispatches it.
 **/
public class FunHandler extends Handler.Abstract {

  @Override
  public boolean handle(Request request, Response response, Callback callback) {
    try (TelbetixSpan handlerSpan = new TelbetixSpan()) {
      handlerSpan.startSpan("Fun Handler");

      // Get the returned mediaType
      String requestContentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
      String acceptHeader = request.getHeaders().get(HttpHeader.ACCEPT);

      if (requestContentType == null) {
        ApiErrorHandler.badRequest(response, callback, "missing 'Content-Type' header");
        return true;
      }

      // Extract 'async' query parameter
      Fields fields = Request.extractQueryParameters(request);
      // True only when the parameter exists and its value equals "true" ignoring case; "?async=1"
      // or "?async=yes" give false.
      boolean async = fields.get("async") != null && (Boolean.parseBoolean(fields.get("async").getValue()));

      // Determine if the response should use a core format based on the 'Accept' header
      boolean coreResponse = true; // Default to true if 'Accept' header is null
      // A substring test, so a value with parameters, such as "application/telbetix-json; q=0.9",
      // still selects the non-core format.
      if (acceptHeader != null) {
        // Core format is used unless the client explicitly asks for application/telbetix-json.
        coreResponse = !acceptHeader.contains("application/telbetix-json");
      }

      String funString;

      // Every failure while reading the body, including the unsupported type thrown below, answers
      // 400 with the exception message appended.
      try (TelbetixSpan bodyParseSpan = new TelbetixSpan()) {
        bodyParseSpan.startSpan("Parse Payload");
        // Parsing the request body
        if (requestContentType.contains("application/json")) {
          // JSON Payload
          ExecuteFunRequestDTO dto = BodyParser.getJsonBodyAsPOJO(request, ExecuteFunRequestDTO.class);
          funString = dto.getFun();
        } else if (requestContentType.contains("application/x-www-form-urlencoded")) {
          // x-www-form-urlencoded Payload
          Map<String, String> form = null;
          form = BodyParser.getUrlencodedForm(request);
          funString = form.get("fun");
        } else {
          throw new Exception ("Content Type not supported");
        }
      } catch (Exception e) {
        ApiErrorHandler.badRequest(response, callback, "bad request: " + e.getMessage());
        return true;
      }

      // Also reached when the form has no "fun" key.
      if (funString == null || funString.isBlank()) {
        ApiErrorHandler.badRequest(response, callback, "missing fun parameter");
        return true;
      }

      // Errors from Fun.fromString and from dispatching both answer 500.
      try (TelbetixSpan funSpan = new TelbetixSpan()) {
        funSpan.startSpan("Dispatch FUN");
        // dispatch fun
        this.dispatchFUN(request, response, callback, Fun.fromString(funString), async, coreResponse);
      } catch (Exception e) {
        ApiErrorHandler.internalServerError(response, callback, e);
        return true;
      }

    }
    return true;
  }

  protected void dispatchFUN(Request request, Response response, Callback callback, Fun fun, Boolean async,
      Boolean coreResponse) throws Exception {

    String appId = HandlerUtils.extractApplicationIdFromURI(request);
    App app = KokosDispatcherConfiguration.getApp(appId);

    // Each entry is a regular expression that must match the whole of fun.toString(), as
    // Pattern.matches requires; the first match sets an anonymous user that carries only the app
    // id.
    List<String> publicServices = app.getPublicServices();
    boolean isPublic = false;
    for (String publicService: publicServices){
      if (Pattern.matches(publicService, fun.toString())) {
        KokosUser user = new KokosUser();
        user.setApp(appId);
        request.setAttribute("__kokos_user", user);
        isPublic = true;
        break;
      }
    }

    if (!isPublic) {
      AuthHandler authHandler = new AuthHandler();
      authHandler.handle(request, response, callback);
    }
    // Without a user in the attribute, nothing below runs and this method writes no response of
    // its own.
    KokosUser user = (KokosUser) request.getAttribute("__kokos_user");
    if (user != null) {
      // Locale is the raw Accept-Language header; debug is on only for an X-Telbetix-Debug value
      // of "true" in any case, and a missing header gives false.
      ExecutionContext context = new ExecutionContext();
      context.setUser(user);
      // Override the context application with the one resolved for the user
      context.setApp(KokosDispatcherConfiguration.resolveVariablesAndGetApp(user.getApp(), user));
      // retrieve the language from the request
      context.setLocale(request.getHeaders().get(HttpHeader.ACCEPT_LANGUAGE));
      // Set the debug info
      context.setDebug(Boolean.valueOf(request.getHeaders().get("X-Telbetix-Debug")));

      FunService service = new FunService();
      // The status is set before the body because the buffered stream may commit the response once
      // it fills, after which the status can no longer change.
      response.setStatus(200);
      service.executeFun(fun, context, Response.asBufferedOutputStream(request, response), async, coreResponse);

      // Writing with last=true and no content ends the response and hands completion to the
      // callback.
      response.write(true, null, callback);

      // Counted only after the FUN ran without throwing, tagged by service and function.
      Metrics.incrementCounter(MetricsType.FUN_COUNTER, 1, "service", fun.getService(),"function", fun.getFunction());
    }
  }

  /**
   * Dispatches a FUN its caller has already read, asynchronously when the query asks it; a failure
   * answers 500.
   */
  protected void handleFun(Request request, Response response, Callback callback, Fun fun, boolean coreResponse) {
    // Same async rule as in handle.
    Fields fields = Request.extractQueryParameters(request);
    boolean async = fields.get("async") != null && Boolean.parseBoolean(fields.get("async").getValue());
    try (TelbetixSpan funSpan = new TelbetixSpan()) {
      funSpan.startSpan("Dispatch FUN");
      this.dispatchFUN(request, response, callback, fun, async, coreResponse);
    } catch (Exception e) {
      ApiErrorHandler.internalServerError(response, callback, e);
    }
  }

}
