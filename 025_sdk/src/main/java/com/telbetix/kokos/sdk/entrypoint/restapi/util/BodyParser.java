package com.telbetix.kokos.sdk.entrypoint.restapi.util;

import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;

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
        if (body == null || body.isBlank()) {
            throw new IOException("empty body");
        }
        return ObjectMapperWrapper.getReader().readValue(body, type);
    }
}
