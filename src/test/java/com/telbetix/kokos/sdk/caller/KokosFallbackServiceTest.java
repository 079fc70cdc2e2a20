/*
 * Starts the example micro executor and posts FUNs to it. firstMessage calls service
 * SDK_TEST_FALLBACK on object X1 and returns the first message of the answer, to show that any
 * function name reaches the service and that the service's own error is answered. The last test
 * runs a service that has no class from an RPGLE source in a temporary library.
 */
package com.telbetix.kokos.sdk.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A KokosFallbackService (SDK_TEST_FALLBACK) through a started me-java-example: any function, and one that throws;
 * a service with no class, through the fallback KokosFallbackServiceImpl.
 */
class KokosFallbackServiceTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    private static JsonNode firstMessage(String function) throws Exception {
        HttpResponse<String> response = MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload("EXB", "SDK_TEST_FALLBACK", function, "X1", "JOHN"),
                "Accept", "application/telbetix-json");
        // Checked on every call, including FAIL, whose error comes back as a message inside a 200
        // answer.
        assertEquals(200, response.statusCode());
        return new ObjectMapper().readTree(response.body()).get("messages").get(0);
    }

    @Test
    void everyFunctionReachesTheOneExecute() throws Exception {
        JsonNode message = firstMessage("ANY.FUN");
        assertEquals("ran ANY.FUN", message.get("message").asText());
    }

    @Test
    void theServicesOwnErrorIsAnswered() throws Exception {
        JsonNode message = firstMessage("FAIL");
        assertEquals("ERROR", message.get("gravity").asText());
        // The error text names X1, the object sent by firstMessage.
        assertEquals("no X1", message.get("message").asText(), message.toString());
    }

    @Test
    void aServiceWithNoClassRunsThroughTheFallbackAsItsProgram() throws Exception {
        // A temporary library whose JASRC/HELLO.rpgle fills a message structure with gravity INFO
        // and text Hello, then calls the message program.
        Path lib = Files.createTempDirectory("kokos-lib");
        Files.writeString(Files.createDirectories(lib.resolve("JASRC")).resolve("HELLO.rpgle"), """
                dcl-ds £JAXDSMSG;
                  £JAXMGRA char(10);
                  £JAXMTXT varchar(256);
                  £JAXMMOD char(10);
                end-ds;
                £JAXMGRA = 'INFO';
                £JAXMTXT = 'Hello';
                £JAXMMOD = 'PN';
                call '£JAX_AMES';
                parm £JAXDSMSG;
                """);
        // The app's only library is the temporary one, and the registry alias maps the program
        // name called in the source to another program name. The answered Hello message comes from
        // the source.
        HttpResponse<String> response = MicroExecutorTestSupport.post(port, "/api/v2/executeFun", """
                {"fun": {"component": "EXB", "service": "HELLO", "function": "RUN"},
                 "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "standard"}, "locale": "en",
                             "app": {"libraries": {"app": {"path": "%s"}}, "registry": {"rpgProgramsAliases": {"£JAX_AMES": "ua3JAX_AMES"}}}}}
                """.formatted(lib), "Accept", "application/telbetix-json");
        assertEquals("Hello", new ObjectMapper().readTree(response.body()).at("/messages/0/message").asText(), response.body());
    }
}
