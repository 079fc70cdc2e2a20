package com.telbetix.kokos.sdk.entrypoint.restapi.util;

import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;

/**
 * Reads request bodies.
 */
public final class BodyParser {

    private BodyParser() {
    }

    /**
     * The JSON body of the request as an object of the given class; a body that is not such JSON
     * throws IOException.
     */
    public static <T> T getJsonBodyAsPOJO(Request request, Class<T> type) throws IOException {
        String body = Content.Source.asString(request);
        // An empty or whitespace-only body is an IOException, which ExecuteFunHandler answers with
        // 400.
        if (body == null || body.isBlank()) {
            throw new IOException("empty body");
        }
        // Jackson's parse and mapping errors are IOException subclasses, so every bad body
        // surfaces as IOException.
        return ObjectMapperWrapper.getReader().readValue(body, type);
    }

    /**
     * The fields of an application/x-www-form-urlencoded body; a repeated field keeps its last
     * value.
     */
    public static Map<String, String> getUrlencodedForm(Request request) throws IOException {
        return RegexManager.parseQueryParamsExpression(Content.Source.asString(request, StandardCharsets.UTF_8));
    }
}
