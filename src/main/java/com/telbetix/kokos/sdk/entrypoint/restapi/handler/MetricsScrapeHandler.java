/*
 * Serves the current Prometheus text of the registry held in Metrics on every request, with status
 * 200 and the text-exposition content type that scrapers expect.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.metrics.Metrics;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * GET /metrics: the Prometheus text exposition of {@link Metrics}.
 */
public class MetricsScrapeHandler extends Handler.Abstract.NonBlocking {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        response.setStatus(HttpStatus.OK_200);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/plain; version=0.0.4; charset=utf-8");
        // Metrics.scrape reads the static registry directly, so Metrics.initMetrics must have run
        // before the first request reaches this handler. The text is rendered fresh on each call
        // and sent as one final write.
        response.write(true, ByteBuffer.wrap(Metrics.scrape().getBytes(StandardCharsets.UTF_8)), callback);
        return true;
    }
}
