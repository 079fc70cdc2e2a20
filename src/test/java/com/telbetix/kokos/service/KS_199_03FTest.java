/*
 * Drives the file-service micro executor over HTTP. The setup writes a share folder aliased docs
 * that holds an XML grid, then starts the executor on a free port. Each test posts an executeFun
 * request for service KS_199_03F, with a target in obj1 and a source in obj2, each given as a
 * "T;P;K" string. The tests check the first answer message and the files left in the share folder.
 * All tests share one executor and one folder, so files written by one test stay visible to the
 * others.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telbetix.kokos.me.fileservice.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * KS_199_03F PUT in the file-service micro executor started through its Main, the share "docs" on a temporary
 * folder being the J9 repository "docs": download, J7 rule, upload.
 */
class KS_199_03FTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A grid of two columns and two rows whose Fld values split on '|'; the second description
     * holds a comma, so its CSV cell has to be quoted.
     */
    private static final String ORDERS_XML = """
            <UiSmeup><Griglia><Colonna Cod="COD" Txt="Code"/><Colonna Cod="DES" Txt="Description"/></Griglia>
            <Righe><Riga Fld="A01|Bolts"/><Riga Fld="A02|Nuts, big"/></Righe></UiSmeup>
            """;
    private static Path docs;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        docs = Files.createDirectories(home.resolve("share-docs"));
        Files.createDirectories(docs.resolve("in"));
        Files.writeString(docs.resolve("in/orders.xml"), ORDERS_XML);
        port = MicroExecutorTestSupport.freePort();
        // The share entry maps the alias docs to the absolute temp folder, so a code such as
        // docs/in/orders.xml names share-docs/in/orders.xml; it is written before the start so it
        // exists when the executor comes up.
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "shares:\n  - name: " + docs + "\n    alias: [docs]\n");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    /** PUT with obj1 (target) and obj2 (source) as "T;P;K"; the answer's first message. */
    static String put(String target, String source) throws Exception {
        return run("PUT", target, source, "", "").get("messages").get(0).get("message").asText();
    }

    static JsonNode run(String function, String target, String source, String p, String input) throws Exception {
        ObjectNode fun = MAPPER.createObjectNode().put("component", "EXB").put("service", "KS_199_03F").put("function", function)
                .put("P", p).put("INPUT", input);
        // A positive limit keeps trailing empty parts, so ";;" gives three empty strings, and a
        // third part keeps any further semicolons; a string with fewer than two semicolons throws
        // ArrayIndexOutOfBoundsException.
        String[] t = target.split(";", 3);
        fun.putObject("obj1").put("t", t[0]).put("p", t[1]).put("k", t[2]);
        String[] s = source.split(";", 3);
        fun.putObject("obj2").put("t", s[0]).put("p", s[1]).put("k", s[2]);
        ObjectNode body = MAPPER.createObjectNode().set("fun", fun);
        body.putObject("context").put("locale", "en").putObject("user").put("sessionId", "s-1").put("username", "JOHN").put("app", "standard");
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", body.toString(),
                "Accept", "application/telbetix-json").body());
    }

    @Test
    void downloadsTransformsWithTheRuleOfTheTypesAndUploads() throws Exception {
        // The 37 bytes are the CSV checked below: COD,DES plus CRLF is 9, A01,Bolts plus CRLF is
        // 11, and A02,"Nuts, big" plus CRLF is 17.
        assertEquals("docs/in/orders.xml has been written to docs/out/orders.csv (37 bytes).",
                put("J7;CSV;docs/out/orders.csv", "J9;SHARE;docs/in/orders.xml"));
        assertEquals("COD,DES\r\nA01,Bolts\r\nA02,\"Nuts, big\"\r\n", Files.readString(docs.resolve("out/orders.csv")));
    }

    @Test
    void putsBase64ContentOfTheFormatInPAndGetsAFileInBase64() throws Exception {
        String xml = Base64.getEncoder().encodeToString(ORDERS_XML.getBytes(StandardCharsets.UTF_8));
        // With an empty source, the content comes from INPUT's FILECONTENT in base64 and its
        // format from P's FORMAT, and the message names FILECONTENT with no byte count.
        assertEquals("FILECONTENT has been written to docs/out/up.csv.", run("PUT", "J7;CSV;docs/out/up.csv", ";;", "FORMAT(XML)",
                "FILECONTENT(" + xml + ")").get("messages").get(0).get("message").asText());
        JsonNode cells = run("GET", "J9;SHARE;docs/out/up.csv", ";;", "", "").get("rows").get(0).get("cells");
        assertEquals("COD,DES\r\nA01,Bolts\r\nA02,\"Nuts, big\"\r\n",
                new String(Base64.getDecoder().decode(cells.get("CONTENT").get("value").asText()), StandardCharsets.UTF_8));
    }

    @Test
    void copiesUnchangedWhenNoRuleApplies() throws Exception {
        // A bare root element has no grid to convert, so the target gets the source bytes
        // unchanged despite its csv name.
        Files.writeString(docs.resolve("in/empty.xml"), "<UiSmeup/>");
        put("J7;CSV;docs/out/empty.csv", "J7;XML;docs/in/empty.xml");
        assertEquals("<UiSmeup/>", Files.readString(docs.resolve("out/empty.csv")));
    }

    @Test
    void refusesMismatchedTypesUnknownRepositoriesAndCodesOutsideTheirRepository() throws Exception {
        assertEquals("J7 type mismatch: requested 'CSV' but file nature is 'XML' (docs/out/x.xml)",
                put("J7;CSV;docs/out/x.xml", "J7;XML;docs/in/orders.xml"));
        assertEquals("Unsupported J9 repository type (P): 'S3'", put("J7;CSV;docs/out/x.csv", "J9;S3;docs/in/orders.xml"));
        assertEquals("Invalid J9 code: missing repository code in K='orders.xml'", put("J7;CSV;docs/out/x.csv", "J9;SHARE;orders.xml"));
        assertEquals("No J9 repository with code 'none'", put("J7;CSV;docs/out/x.csv", "J7;XML;none/orders.xml"));
        // The .. step would leave the share; the check that follows shows nothing was written next
        // to the share folder.
        assertEquals("J9 code docs/../x.csv is outside its repository", put("J7;CSV;docs/../x.csv", "J7;XML;docs/in/orders.xml"));
        assertFalse(Files.exists(docs.resolveSibling("x.csv")));
    }
}
