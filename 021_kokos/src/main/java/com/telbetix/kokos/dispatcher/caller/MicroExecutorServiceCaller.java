/*
 * Sends one function call to a remote handler over HTTP and copies the reply into a
 * caller-supplied stream. The URL is the handler's base URL plus a fixed path. The Fun and its
 * ExecutionContext are wrapped into a single payload, serialized to pretty-printed JSON and
 * POSTed. A response with an accepted status has its body written to the stream as UTF-8 bytes.
 * Otherwise an Exception is thrown and nothing is written.
 */
package com.telbetix.kokos.dispatcher.caller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.FunDTO;
import com.telbetix.kokos.sdk.model.registry.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroExecutorServiceCaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(MicroExecutorServiceCaller.class.getName());

    private static final String EXECUTE_FUN = "/api/v1/executeFun";

    public void dispatch(final Handler handler, final Fun fun, final ExecutionContext context, final OutputStream out) throws Exception {

        String url = handler.getUrl() + EXECUTE_FUN;

        // A new client is built on every dispatch; the 30-second limit applies only to opening the
        // connection.
        HttpClient httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        ExecuteFunPayloadDTO dto = new ExecuteFunPayloadDTO(new FunDTO(fun), new ExecutionContextDTO(context));
        try {
            ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
            String json = ow.writeValueAsString(dto);

            HttpRequest request = HttpRequest.newBuilder()
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .uri(URI.create(url))
                    .headers("Content-Type", "application/json")
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            int code = response.statusCode();
            // Codes 200 through 300 inclusive pass; for example 404 throws here with the response
            // body in the message.
            if (code < 200 || code > 300) {
                throw new Exception("Http request to '" + url + "' failed. Response code: " + code + ". Response" + response.body());
            }
            // The stream is neither flushed nor closed here, so the caller keeps ownership of it.
            out.write(response.body().getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException | IOException e) {
            // Only I/O and interrupt failures reach this handler; the status exception above is a
            // plain Exception, so it propagates without being logged.
            LOGGER.error("Error in MicroExecutorServiceCaller. The http request to the url '" + url + "' failed. ServiceName: " + fun.getService(), e);
            throw new Exception(e);
        }
    }
}
