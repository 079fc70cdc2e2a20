/*
 * Sends one FUN, parsed and turned into JSON through FunMapper, to two executors in turn, expected
 * first, and diffs the answers line by line with java-diff-utils. Each answer passes the optional
 * JsonFilter and is then reread and rewritten by one shared ObjectMapper that indents and sorts
 * map keys, so key order and whitespace alone make no difference. Failed calls are collected as
 * text instead of thrown, and any failure skips the comparison. One HttpClient per instance serves
 * both calls.
 */
package com.telbetix.kokos.service.murunt_01;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.util.HeaderManager;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs one FUN on two micro executors (the expected and the actual one, each through its
 * /api/{app}/v3/executeFun route, as the user of the endpoint) and compares the two JSON answers,
 * without the filtered properties, as a unified diff of their pretty-printed forms (keys sorted).
 */
public class FunComparator {

    /**
     * INDENT_OUTPUT puts one value per line, so the line diff points at single properties.
     * ORDER_MAP_ENTRIES_BY_KEYS sorts only Map entries, which is why execute converts the tree
     * into plain Java values before writing it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
    /**
     * Serves both as the whole-request timeout and as the session lifetime written into expiresAt.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(2);

    /** A micro executor and the user the FUN runs for there. */
    public record TestEndpoint(String host, String app, String username, String password, String device) {
    }

    /**
     * fun is FUN text for Fun.fromString; jsonFilters names properties removed from both answers,
     * and an empty list skips filtering.
     */
    public record DiffRequest(String fun, List<String> jsonFilters, TestEndpoint expected, TestEndpoint actual) {
    }

    /** The number of changed blocks, the unified diff (empty when equal) and the calls that failed. */
    public record DiffResponse(int numberDifferences, String differences, List<String> errors) {
    }

    /**
     * Only the connection is limited to 10 seconds; each request is further limited by TIMEOUT.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public DiffResponse diff(DiffRequest request) {
        List<String> errors = new ArrayList<>();
        // Both endpoints are called even when the first fails, so errors can hold one message for
        // each.
        String expected = execute("expected", request.expected(), request, errors);
        String actual = execute("actual", request.actual(), request, errors);
        // With any error the count is 0 and the diff empty, so callers must read errors before
        // trusting numberDifferences.
        if (!errors.isEmpty()) {
            return new DiffResponse(0, "", errors);
        }
        List<String> expectedLines = expected.lines().toList();
        List<String> actualLines = actual.lines().toList();
        // Each delta is one changed block, so two adjacent changed lines count as one difference.
        Patch<String> patch = DiffUtils.diff(expectedLines, actualLines);
        if (patch.getDeltas().isEmpty()) {
            return new DiffResponse(0, "", errors);
        }
        // Keeps 3 lines of context around each change; the file labels are each endpoint's host
        // and app joined by "/".
        List<String> unified = UnifiedDiffUtils.generateUnifiedDiff(label(request.expected()), label(request.actual()),
                expectedLines, patch, 3);
        return new DiffResponse(patch.getDeltas().size(), String.join("\n", unified), errors);
    }

    /** The filtered, pretty-printed answer of the endpoint, or null after adding the error. */
    private String execute(String role, TestEndpoint endpoint, DiffRequest request, List<String> errors) {
        try {
            // Map.of rejects nulls, so a null username, app or device throws here and is reported
            // below as an error. The session id is new on every call, and expiresAt is the current
            // epoch milliseconds plus TIMEOUT.
            Map<String, String> user = Map.of(
                    "sessionId", UUID.randomUUID().toString(),
                    "username", endpoint.username(),
                    "app", endpoint.app(),
                    "device", endpoint.device(),
                    "expiresAt", String.valueOf(System.currentTimeMillis() + TIMEOUT.toMillis()));
            String body = MAPPER.writeValueAsString(FunMapper.toDTO(Fun.fromString(request.fun())));
            // Trailing slashes are stripped from the host: host "h/" with app "x" gives
            // "h/api/x/v3/executeFun".
            HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(endpoint.host().replaceAll("/+$", "")
                            + "/api/" + endpoint.app() + "/v3/executeFun"))
                    .timeout(TIMEOUT)
                    .header("Content-Type", HeaderManager.DEFAULT_HEADER_JSON_REQUEST)
                    .header("Accept", HeaderManager.DEFAULT_HEADER_CUSTOM_ACCEPT_RESPONSE)
                    .header("Authorization", "Basic " + base64(endpoint.username() + ":" + endpoint.password()))
                    .header(HeaderManager.V3.AUTH.getName(), RegexManager.serializeProperties(user))
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            // Blocks until the answer arrives or TIMEOUT passes; a timeout lands in the generic
            // catch below.
            HttpResponse<String> response = client.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status outside 200 to 299 is an error, and the answer's body is kept in the
            // message.
            if (response.statusCode() / 100 != 2) {
                errors.add("%s endpoint %s answered %d: %s".formatted(role, endpoint.host(), response.statusCode(), response.body()));
                return null;
            }
            String filtered = request.jsonFilters().isEmpty() ? response.body() : JsonFilter.excludeProperties(response.body(), request.jsonFilters());
            JsonNode tree = MAPPER.readTree(filtered);
            // treeToValue yields Maps and Lists, which the mapper writes with sorted keys; array
            // order is kept, so reordered arrays still show as differences.
            return MAPPER.writeValueAsString(MAPPER.treeToValue(tree, Object.class));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for code further up the stack.
            Thread.currentThread().interrupt();
            errors.add("%s endpoint %s: interrupted".formatted(role, endpoint.host()));
        } catch (Exception e) {
            // Some exceptions carry no message, so toString is used to keep at least the exception
            // type.
            errors.add("%s endpoint %s: %s".formatted(role, endpoint.host(), e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        return null;
    }

    private static String label(TestEndpoint endpoint) {
        return endpoint.host() + "/" + endpoint.app();
    }

    /**
     * Encodes the "username:password" pair in UTF-8 Base64, the form the Basic scheme expects.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
