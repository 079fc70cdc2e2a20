/*
 * Starts the h53 micro executor through Main, with headless AWT and the print XML folder set as
 * system properties, then asks GET.PDF of Bua3STAM_69 through getPdf and decodes the Base64 data
 * field as a PDF. The remaining tests call URLProvider and LoocupSessionProvider directly: one
 * builds an image URL against a configured DAM endpoint, the other checks that the static UI
 * variables of one session are not seen by the next.
 */
package com.telbetix.kokos.h53.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.telbetix.kokos.h53.me.connectors.URLProvider;
import com.telbetix.kokos.h53.me.model.MeServiceConfig;
import com.telbetix.kokos.h53.me.model.ServiceConfig;
import com.telbetix.kokos.h53.me.utils.LoocupSessionProvider;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * me-java-h53 started through its Main: GET.PDF of service Bua3STAM_69 fetches the print XML with
 * F(HTM;XML;) INPUT(&lt;fun&gt;) (the stand-in XML reads it from the folder kokos.printXml.dir, here
 * src/test/resources/g53) and answers the PDF, Base64 encoded.
 */
class MainTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Set before start so that AWT code used for PDF rendering runs without a display.
        System.setProperty("java.awt.headless", "true");
        // Made absolute so the folder does not depend on the process's working directory.
        System.setProperty("kokos.printXml.dir", Path.of("src/test/resources/g53").toAbsolutePath().toString());
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, "me-java-h53", port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
        // Points the G53.OUT UI variable at an output folder inside the test home.
        UIVariableManager.setVarValue("G53.OUT", Files.createDirectories(home.resolve("out")).toString());
    }

    private static JsonNode getPdf(String script) throws Exception {
        // The script name fills the 1(;;...) object, e.g. getPdf("invoice") sends INPUT
        // "F(EXB;PRINTS;GET) 1(;;invoice)".
        String payload = """
                {"fun": {"component": "G53", "service": "Bua3STAM_69", "function": "GET.PDF",
                         "INPUT": "F(EXB;PRINTS;GET) 1(;;%s)"},
                 "context": {"user": {"sessionId": "s-h53", "username": "JOHN", "app": "standard"}, "locale": "it-IT"}}
                """.formatted(script);
        HttpResponse<String> response = MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload,
                "Accept", "application/telbetix-json");
        // Asserted for every call, including the empty-XML case, whose error arrives as a message
        // inside a 200 answer.
        assertEquals(200, response.statusCode());
        return MAPPER.readTree(response.body());
    }

    @Test
    void printsTwoScriptsToPdf() throws Exception {
        // The invoice prints two pages, and page 1's content stream holds the invoice number as a
        // PDF string literal; ISO-8859-1 maps each byte to one char, so the bytes compare as text.
        PdfReader invoice = new PdfReader(Base64.getDecoder().decode(getPdf("invoice").get("data").asText()));
        assertEquals(2, invoice.getNumberOfPages());
        assertTrue(new String(invoice.getPageContent(1), "ISO-8859-1").contains("(INVOICE 2024/001)"));

        byte[] letter = Base64.getDecoder().decode(getPdf("letter").get("data").asText());
        // The first five bytes hold the %PDF file header.
        assertTrue(new String(letter, 0, 5, "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    void anImageUrlKeepsTheFoldersOfItsPath() throws Exception {
        MeServiceConfig meConfig = new MeServiceConfig();
        // The endpoint only serves as the prefix of the expected URL.
        meConfig.setDamSvcEndpoint("http://127.0.0.1:1/static");
        ServiceConfig config = new ServiceConfig();
        config.initConfiguration(meConfig);
        ExecutionContext context = new ExecutionContext();
        // URLProvider uses the ServiceCaller to ask for the image path; the answered path keeps
        // its img folder, and its space is percent-encoded as %20.
        context.setServiceCaller(new ServiceCaller());

        // the stand-in JASER_12W answers "img/A 1.png"
        assertEquals("http://127.0.0.1:1/static/img/A%201.png", URLProvider.createInstance(config, context).getImageUrl("IMG", "", "A").toString());
    }

    @Test
    void anEmptyXmlAnswersAnErrorMessage() throws Exception {
        // The missing script yields an empty XML, answered with an ERROR message instead of a PDF.
        JsonNode answer = getPdf("missing");
        assertEquals("ERROR", answer.get("messages").get(0).get("gravity").asText());
    }

    @Test
    void aSessionDoesNotSeeTheVariablesOfAnEarlierOne() throws Exception {
        // While the provider is open, the context's variables are visible through the static
        // UIVariableManager. After it closes, a provider over an empty context sees null for the
        // same name, so try-with-resources is what scopes the variables to one session.
        ExecutionContext first = new ExecutionContext();
        first.getVariableContext().getVariables().put("CUSTOMER", "ACME");
        try (LoocupSessionProvider provider = new LoocupSessionProvider(first)) {
            assertEquals("ACME", UIVariableManager.getVarValue("CUSTOMER"));
        }
        try (LoocupSessionProvider provider = new LoocupSessionProvider(new ExecutionContext())) {
            assertNull(UIVariableManager.getVarValue("CUSTOMER"));
        }
    }
}
