/*
 * Resolves a K11 section from its LOA38 script in the app library and sends a K11 request to the
 * artifact that the script names. Setup writes a section script whose artifact is this same
 * executor's address and whose client class is EchoK11Client, then starts the executor through
 * K11RestApi. The test first checks how a FUN's object 1 code splits into LOA38 code and config
 * id, and how the script parses. It then posts a request built from that config and checks the row
 * the named client answers.
 */
package com.telbetix.kokos.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.k11.K11RestApi;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11PayloadRequest;
import com.telbetix.kokos.sdk.model.k11.K11TableResponse;
import com.telbetix.kokos.sdk.util.mapper.AppMapper;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A K11 request: the LOA38 script of a section (SCP_SET/LOA38_TST.set in the app library) names
 * the artifact to call; K11Utils posts to http://&lt;artifact&gt;/api/v2/k11Request of a micro executor
 * started by K11RestApi, whose handler runs the K11 client the script names.
 */
class K11UtilsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        // The artifact is formatted with this test's own port and the class with EchoK11Client's
        // name, so the request loops back into the server started below.
        MicroExecutorTestSupport.writeAppLibrary(home, "SCP_SET/LOA38_TST.set", """
                id: TST
                sez:
                  artifact: 127.0.0.1:%d
                  class: %s
                  sezConfig: {X: setting}
                  subs: [{id: TST.A, subCfg: [{K: V}]}]
                """.formatted(port, EchoK11Client.class.getName()));
        // K11RestApi.startServer is used instead of Main, so the server answers
        // /api/v2/k11Request.
        MicroExecutorTestSupport.start(() -> K11RestApi.startServer(Main.ME_ID, MicroExecutorConfiguration.class, null), port);
    }

    @Test
    void theScriptOfTheSectionNamesTheArtifactWhoseClientAnswers() throws Exception {
        ExecutionContext context = new ExecutionContext();
        // The standard app from the loaded configuration supplies the library that getLoa38Script
        // reads from.
        context.setApp(MicroExecutorBaseConfiguration.getInstance().getApps().get("standard"));
        // Given the code TST.V1.C1, everything before the last dot, TST.V1, is the LOA38 code, and
        // the last part, C1, is the config id.
        Fun fun = Fun.fromString("F(EXB;K11;RUN) 1(;;TST.V1.C1)");
        assertEquals("TST.V1", K11Utils.getLoad38Code(fun));
        assertEquals("C1", K11Utils.getLoad38ConfigId(fun));
        K11Config config = K11Utils.getK11ConfigFromScript(K11Utils.getLoa38Script("TST", context));
        assertEquals("TST.A", config.getSez().getSubs().getFirst().getId());
        // No SCP_SET file exists for MISSING, so the lookup has to throw.
        assertThrows(Exception.class, () -> K11Utils.getLoa38Script("MISSING", context), "loa38 file not found");

        K11PayloadRequest request = new K11PayloadRequest();
        request.setSectionId("TST");
        request.setConfigId("C1");
        request.setPayload("ping");
        // The variable V set to v1 travels with the request and shows up in the answer text.
        request.setVariables(Map.of("V", "v1"));
        ExecutionContextDTO requestContext = new ExecutionContextDTO();
        // The request carries the app as a DTO, converted by AppMapper, inside its own execution
        // context.
        requestContext.setApp(AppMapper.toDTO(context.getApp()));
        request.setContext(requestContext);

        HttpResponse<byte[]> response = K11Utils.sendK11Request(config, request);
        assertEquals(200, response.statusCode());
        JsonNode cells = MAPPER.readTree(response.body()).get("rows").get(0).get("cells");
        assertEquals(K11TableResponse.OK_STATUS, cells.get(K11TableResponse.TELBETIX_CODE_NAME).get("value").asText());
        // The expected text joins the payload ping, the section's sezConfig value setting, the
        // config id C1 and the variable value v1.
        assertEquals("ping via setting for C1 v1", cells.get(K11TableResponse.RESP_TEXT_NAME).get("value").asText());
    }
}
