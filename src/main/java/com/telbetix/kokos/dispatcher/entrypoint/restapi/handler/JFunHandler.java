/*
 * Reads a fun from the request body, either as JSON or as a URL-encoded form, converts it to a fun
 * object and passes it to the inherited handleFun. The Content-Type header picks the parser. Parse
 * errors and other content types get a bad-request response through ApiErrorHandler instead.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.fun.FunUtil;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class JFunHandler extends FunHandler {

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        var requestContentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
        // The contains check lets headers with parameters, such as "application/json;
        // charset=utf-8", match. A missing header falls through to the unsupported branch.
        if (requestContentType != null && requestContentType.contains("application/json")) {
            ExecuteFunPayloadDTO dto = null;
            try {
                dto = BodyParser.getJsonBodyAsPOJO(request, ExecuteFunPayloadDTO.class);
            } catch (IOException e) {
                ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
                // Returning here keeps handleFun from running after the error response has been
                // written.
                return true;
            }
            handleFun(request, response, callback, FunMapper.fromDTO(dto.getFun()), true);

        } else if (requestContentType != null && requestContentType.contains("application/x-www-form-urlencoded")) {
            Map<String, String> form = null;
            try {
                form = BodyParser.getUrlencodedForm(request);
            } catch (IOException e) {
                ApiErrorHandler.badRequest(response, callback, "bad request, missing fun form param");
                return true;
            }
            // Only the form field named "fun" is read, and its raw string is parsed by
            // FunUtil.fromString.
            handleFun(request, response, callback, FunUtil.fromString(form.get("fun")), true);
        } else {
            ApiErrorHandler.badRequest(response, callback, "Content type not supported");
        }
        // True is returned in every branch, including the unsupported one, because a response has
        // already been produced there.
        return true;
    }

}
