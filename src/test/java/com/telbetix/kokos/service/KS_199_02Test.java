/*
 * Requests a presigned upload URL through SIG.URL on a started micro executor and then uses it to
 * PUT a file into an S3Server running on a local port. Setup serves the s3 directory under the
 * test home, creates the uploads bucket directory in it, and points aws.endpointUrlS3 at the
 * server before the executor starts. The tests check that the upload lands on disk and that a
 * request without a bucket is rejected.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.s3.S3Server;

/**
 * SIG.URL through a started micro executor: the presigned URL it answers takes an upload, here into
 * the S3 stand-in that aws.endpointUrlS3 points at.
 */
class KS_199_02Test {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Path buckets;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        // The bucket named uploads is a directory under the server's s3 root, so uploaded keys
        // become files beneath it.
        buckets = Files.createDirectories(home.resolve("s3/uploads"));
        int s3Port = MicroExecutorTestSupport.freePort();
        new S3Server(home.resolve("s3")).start(s3Port);
        // The endpoint property is set before the executor starts, so the URLs it signs point at
        // this local server.
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + s3Port);
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    static JsonNode sigUrl(String input) throws Exception {
        // BUCKET, KEY and CT are read from INPUT, with component TRE and empty object fields.
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload("TRE", "KS_199_02", "SIG.URL", "", "", "", input), "Accept", "application/telbetix-json").body());
    }

    @Test
    void thePresignedUrlTakesAnUpload() throws Exception {
        JsonNode node = sigUrl("BUCKET(uploads) KEY(docs/report.txt) CT(text/plain)").get("children").get(0);
        assertEquals("PRESIGNED_URL", node.get("name").asText());
        String url = node.get("value").asText();
        // The URL has to carry a 600-second expiry and a signed content-type, because the PUT
        // below sends that same Content-Type.
        assertTrue(url.contains("X-Amz-Expires=600") && url.contains("content-type"), url);

        HttpResponse<String> upload = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "text/plain").PUT(HttpRequest.BodyPublishers.ofString("quarterly")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, upload.statusCode());
        // The key docs/report.txt is resolved under the bucket directory, so the upload appears as
        // a nested file.
        assertEquals("quarterly", Files.readString(buckets.resolve("docs/report.txt")));
    }

    @Test
    void aMissingBucketOrKeyIsAnError() throws Exception {
        // A KEY without a BUCKET answers an ERROR message instead of a URL.
        JsonNode message = sigUrl("KEY(a.txt)").get("messages").get(0);
        assertEquals("ERROR", message.get("gravity").asText());
        assertEquals("Missing parameters: 'bucket' and 'key' are required.", message.get("message").asText());
    }
}
