package com.telbetix.kokos.me.entrypoint.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two micro executors of this build: me-java-example in this JVM, and this Main
 * (me-java-poc-workflow) in a child JVM with its own home, CONDUCTOR_HOST_IP/PORT in its environment
 * and logging as the program does. A FUN whose service the app's registry gives to
 * me-java-poc-workflow, posted to me-java-example, goes to the child's /api/v2/executeFun and its
 * answer is streamed back.
 */
class MainTest {

    private static final String ME_ID = "me-java-poc-workflow";
    private static Path childLog;
    private static int port;
    private static int childPort;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        // This JVM runs me-java-example under the SDK Main's own ME_ID and port. The child below
        // gets ME_ID and a second port, so the two executors never share a home or a port.
        MicroExecutorTestSupport.writeMeConfig(home, com.telbetix.kokos.sdk.entrypoint.restapi.Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> com.telbetix.kokos.sdk.entrypoint.restapi.Main.main(new String[0]), port);

        Path childHome = Files.createTempDirectory("kokos-child-home");
        childPort = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(childHome, ME_ID, childPort, "");
        // The conductor address reaches the child only through its environment. The assertion on
        // the log below shows the child read it from there.
        MicroExecutorTestSupport.startChild(childHome, Map.of("CONDUCTOR_HOST_IP", "127.0.0.1", "CONDUCTOR_HOST_PORT", "8180"),
                Main.class.getName(), childPort, "-Dlogback.configurationFile=logback.xml");
        childLog = childHome.resolve("out.log");
    }

    @Test
    void mainStartsWithTheConductorAndSwaggerAndAnswersTheFunsTheRegistryGivesIt() throws Exception {
        assertTrue(Files.readString(childLog).contains("ConductorCaller initialized with Host: 127.0.0.1 and Port: 8180"));
        assertEquals(200, MicroExecutorTestSupport.get(childPort, "/swagger/index.html").statusCode());

        // The placeholders are filled in order: ME_ID, childPort, ME_ID. The registry sends
        // MU_250_15A to ME_ID, and ME_ID to the child's URL, so this JVM must forward the FUN.
        String payload = """
                {"fun": {"component": "EXB", "service": "MU_250_15A", "function": "GET.NAM", "INPUT": "NAM(MARIO)"},
                 "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "standard"}, "locale": "en",
                             "app": {"registry": {"handlers": {"%s": "http://127.0.0.1:%d"}, "services": {"MU_250_15A": "%s"}}}}}
                """.formatted(ME_ID, childPort, ME_ID);
        String answer = new ObjectMapper().readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload,
                "Accept", "application/telbetix-json").body())
                .get("rows").get(0).get("cells").get("COL1").get("obj").get("k").asText();

        assertEquals("HELLO MARIO", answer);
        // MU_250_15A's class sets the JNDI factory in the JVM that loads it: the child's, not this one.
        assertNull(System.getProperty("java.naming.factory.initial"));
        // The FUN shows up in the child's log in its F(...) INPUT(...) form, which proves the
        // child ran it and this JVM did not.
        assertTrue(Files.readString(childLog).contains("[F(EXB;MU_250_15A;GET.NAM) INPUT(NAM(MARIO))]"));
    }
}
