/*
 * Starts one dispatcher with its micro executor for the whole class through DispatcherTestSupport,
 * then drives its HTTP endpoints as a client would. The DEMO environment gets a public-service
 * pattern, a service whitelist and non-public authentication. Its internet check points at a local
 * server that answers 204 to everything. All tests share that dispatcher, so users created and API
 * keys issued stay for later tests, and each test logs in for itself instead of reusing another's
 * token.
 */
package com.telbetix.kokos.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dispatcher started from its Main: the FUN gateway with its token checks and whitelist, login,
 * refresh, session, logout, deferred OTP login, API keys, the forward-auth headers and the internal
 * services of DispatcherRegistry.
 */
class DispatcherGatewayTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The third argument, WORLD, is echoed back in the greeting the tests check.
     */
    private static final String GREET = "F(EXB;SDK_TEST_SVC;GREET) 1(;;WORLD)";
    private static DispatcherTestSupport dispatcher;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the internetCheck URL.
        HttpServer internet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        internet.createContext("/", exchange -> {
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        internet.start();
        // Each \\\\ in the text block is \\ in the YAML, which the double-quoted YAML string turns
        // into one backslash escaping a parenthesis. The public pattern thus matches GREET only
        // with PUBLIC as its argument, so the same call with WORLD still needs a token. KS_196_*
        // and MU_265_* let through the internal services called in the last test.
        dispatcher = new DispatcherTestSupport("", """
                DEMO:
                  libs: [demo]
                  publicServices: ["F\\\\(EXB;SDK_TEST_SVC;GREET\\\\) 1\\\\(;;PUBLIC\\\\)"]
                  serviceWhitelist: [SDK_TEST_SVC, "KS_196_*", "MU_265_*"]
                  authentication: {public: false}
                """, "-Dkokos.internetCheck.url=http://127.0.0.1:" + internet.getAddress().getPort() + "/");
    }

    @Test
    void aFunWithATokenGoesToTheMicroExecutorAndOneWithoutIsRefused() throws Exception {
        // Both a missing header and a malformed bearer token are refused with 401.
        assertEquals(401, dispatcher.fun(GREET).statusCode());
        assertEquals(401, dispatcher.fun(GREET, "Authorization", "Bearer not.a.token").statusCode());
        HttpResponse<String> greeting = dispatcher.fun(GREET, "Authorization", dispatcher.login("ADMIN", "secret"));
        assertEquals(200, greeting.statusCode(), greeting.body());
        // The greeting names the caller, so ADMIN here shows the token's identity reached the
        // micro executor.
        assertEquals("Hello WORLD from ADMIN", MAPPER.readTree(greeting.body()).at("/rows/0/cells/GREETING/value").asText());
        HttpResponse<String> publicGreeting = dispatcher.fun("F(EXB;SDK_TEST_SVC;GREET) 1(;;PUBLIC)");
        assertEquals(200, publicGreeting.statusCode());
        assertTrue(publicGreeting.body().contains("Hello PUBLIC"), publicGreeting.body());
    }

    @Test
    void aServiceOutsideTheWhitelistIsNotCalled() throws Exception {
        // OTHER_SVC matches no whitelist entry; the refusal comes back as a 500 with "not
        // callable" in its body, though the caller holds a valid token.
        HttpResponse<String> response = dispatcher.fun("F(EXB;OTHER_SVC;GREET)", "Authorization", dispatcher.login("ADMIN", "secret"));
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("not callable"), response.body());
    }

    @Test
    void loginGivesTokensAndCookiesRefreshAndSessionWorkAndLogoutDropsTheCookie() throws Exception {
        // The authentication endpoint takes JSON and form-encoded bodies alike; a wrong password
        // gets 401.
        assertEquals(401, dispatcher.post("/api/DEMO/v2/authentication", "application/json", "{\"usr\": \"ADMIN\", \"pwd\": \"wrong\"}").statusCode());
        HttpResponse<String> login = dispatcher.post("/api/DEMO/v2/authentication", "application/x-www-form-urlencoded", "usr=ADMIN&pwd=secret");
        assertEquals(200, login.statusCode());
        assertTrue(login.body().contains("DATA_USER"), login.body());
        // Keeps only name=value of the Set-Cookie header, to send back as a Cookie header.
        String authCookie = DispatcherTestSupport.cookie(login, "AuthToken").split(";")[0];
        // The DEMO_session value, taken between the first = and the next ;, is base64 JSON that
        // must say loggedIn is true.
        assertTrue(DispatcherTestSupport.base64Json(DispatcherTestSupport.cookie(login, "DEMO_session").split("[=;]")[1]).contains("\"loggedIn\":true"));

        // The refresh token arrives in a response header and the new access token in
        // X-Telbetix-Access-Token; a made-up bearer value is refused with 401.
        String refresh = login.headers().firstValue("X-Telbetix-Refresh-Token").orElseThrow();
        HttpResponse<String> refreshed = dispatcher.post("/api/DEMO/v2/authentication/refresh", "application/json", "{\"refreshToken\": \"" + refresh + "\"}");
        assertEquals(200, dispatcher.fun(GREET, "Authorization", refreshed.headers().firstValue("X-Telbetix-Access-Token").orElseThrow()).statusCode());
        assertEquals(401, dispatcher.post("/api/DEMO/v2/authentication/refresh", "application/json", "{\"refreshToken\": \"Bearer x.y.z\"}").statusCode());

        JsonNode session = MAPPER.readTree(dispatcher.get("/api/DEMO/v2/authentication/session", "Cookie", authCookie).body());
        // Either alternative passes, so in effect the check only needs the ADMIN value somewhere
        // in the session.
        assertTrue(session.toString().contains("\"cod\":\"DATA_USER\",\"txt\":null,\"t\":null,\"p\":null,\"value\":\"ADMIN\"")
                || session.toString().contains("\"value\":\"ADMIN\""), session.toString());

        HttpResponse<String> logout = dispatcher.get("/api/DEMO/v2/authentication/logout", "Cookie", authCookie);
        assertEquals(200, logout.statusCode());
        // Max-Age=0 makes the browser delete the cookie, and the session read with the old cookie
        // then has no variables.
        assertTrue(DispatcherTestSupport.cookie(logout, "AuthToken").contains("Max-Age=0"));
        assertEquals("[]", MAPPER.readTree(dispatcher.get("/api/DEMO/v2/authentication/session", "Cookie", authCookie).body()).get("variables").toString());
    }

    @Test
    void aDeferredLoginIsRedeemedOnceWithItsOtpAndAWrongOtpIsRefused() throws Exception {
        // Deferred login answers with a session id and an OTP instead of tokens; the endpoint only
        // takes POST, so GET gets 405.
        JsonNode deferred = MAPPER.readTree(dispatcher.post("/api/DEMO/v2/authentication/deferred", "application/json",
                "{\"usr\": \"ADMIN\", \"pwd\": \"secret\"}").body());
        String sessionId = deferred.get("sessionId").asText();
        assertEquals(405, dispatcher.request("GET", "/api/DEMO/v2/authentication/deferred").statusCode());
        // The OTP is URL-encoded before it goes into the query string.
        String otp = java.net.URLEncoder.encode(deferred.get("otp").asText(), java.nio.charset.StandardCharsets.UTF_8);
        assertEquals(401, dispatcher.get("/api/DEMO/v2/authentication/deferred/validate?sessionId=" + sessionId + "&otp=wrong").statusCode());
        // With X-Forwarded-Host set, the redirect goes to https on that host under /web/app/DEMO
        // and passes fun on percent-encoded: F(A;B;C) becomes F%28A%3BB%3BC%29.
        HttpResponse<String> validated = dispatcher.get("/api/DEMO/v2/authentication/deferred/validate?sessionId=" + sessionId + "&otp=" + otp + "&fun=F(A;B;C)",
                "X-Forwarded-Host", "web.example");
        assertEquals(302, validated.statusCode());
        assertEquals("https://web.example/web/app/DEMO?fun=F%28A%3BB%3BC%29", validated.headers().firstValue("Location").orElseThrow());
        // The value of the AuthToken cookie is an access token that works as an Authorization
        // header.
        String token = DispatcherTestSupport.cookie(validated, "AuthToken").split("[=;]")[1];
        assertEquals(200, dispatcher.fun(GREET, "Authorization", token).statusCode());
        // Once redeemed, the same OTP is refused.
        assertEquals(401, dispatcher.get("/api/DEMO/v2/authentication/deferred/validate?sessionId=" + sessionId + "&otp=" + otp).statusCode());
    }

    @Test
    void anApiKeyPassesTheTokenCheckUntilANewOneReplacesIt() throws Exception {
        String token = dispatcher.login("ADMIN", "secret");
        // The new key is the value of the response's first child.
        String apiKey = MAPPER.readTree(dispatcher.post("/api/DEMO/v2/authentication/apikey", "application/json", "{}", "Authorization", token).body())
                .at("/children/0/value").asText();
        assertEquals(200, dispatcher.fun(GREET, "X-Telbetix-Api-Key", apiKey).statusCode());
        // CRT.API of KS_196_01B issues another key; afterwards the first key gets 401 and the
        // second 200, so the new key replaces the old.
        String second = MAPPER.readTree(dispatcher.fun("F(TRE;KS_196_01B;CRT.API)", "Authorization", token).body()).at("/children/0/value").asText();
        assertEquals(401, dispatcher.fun(GREET, "X-Telbetix-Api-Key", apiKey).statusCode());
        assertEquals(200, dispatcher.fun(GREET, "X-Telbetix-Api-Key", second).statusCode());
    }

    @Test
    void theForwardAuthHeadersAreWhatTheMicroExecutorsV3RouteReads() throws Exception {
        // The forward endpoint answers with X-Data-Auth, base64 JSON naming the user, and
        // X-Data-Auth-Properties. Sent directly to the micro executor's v3 route on mePort, past
        // the dispatcher, these two headers are enough for the call to run as ADMIN.
        HttpResponse<String> forward = dispatcher.get("/api/DEMO/v2/authentication/forward", "Authorization", dispatcher.login("ADMIN", "secret"));
        assertEquals(200, forward.statusCode());
        String auth = forward.headers().firstValue("X-Data-Auth").orElseThrow();
        assertTrue(DispatcherTestSupport.base64Json(auth).contains("\"ADMIN\""));
        // obj1's k of V3 takes the place of the WORLD argument of the v2 calls.
        HttpResponse<String> v3 = MicroExecutorTestSupport.post(dispatcher.mePort, "/api/standard/v3/executeFun",
                "{\"component\": \"EXB\", \"service\": \"SDK_TEST_SVC\", \"function\": \"GREET\", \"obj1\": {\"t\": \"\", \"p\": \"\", \"k\": \"V3\"}}",
                "Accept", "application/telbetix-json", "X-Data-Auth", auth,
                "X-Data-Auth-Properties", forward.headers().firstValue("X-Data-Auth-Properties").orElseThrow());
        assertEquals(200, v3.statusCode(), v3.body());
        assertTrue(v3.body().contains("Hello V3 from ADMIN"), v3.body());
    }

    @Test
    void internalServicesRunInTheDispatcher() throws Exception {
        String token = dispatcher.login("ADMIN", "secret");
        // PING is answered by the dispatcher itself, with a <ping> body.
        assertTrue(dispatcher.fun("F(EXB;PING;)", "Authorization", token).body().contains("<ping>"));
        // CRT.USR takes user, password and confirmation as arguments 1 to 3: a confirmation that
        // differs is refused; a matching one creates the user and a libs directory under
        // users-workspace, in the lower-cased name.
        assertTrue(dispatcher.fun("F(EXB;KS_196_01A;CRT.USR) 1(;;BOB) 2(;;pw1) 3(;;pw2)", "Authorization", token).body().contains("Passwords don't match"));
        assertTrue(dispatcher.fun("F(EXB;KS_196_01A;CRT.USR) 1(;;BOB) 2(;;pw1) 3(;;pw1)", "Authorization", token).body().contains("User BOB created"));
        assertTrue(Files.isDirectory(dispatcher.home.resolve("users-workspace/bob/libs")));
        assertTrue(dispatcher.fun("F(EXB;KS_196_01A;USR.LST)", "Authorization", token).body().contains("BOB"));
        String bob = dispatcher.login("BOB", "pw1");
        // CHG.PSW takes old password, new password and confirmation; a wrong old password gives
        // ERROR.
        assertTrue(dispatcher.fun("F(EXB;KS_196_01A;CHG.PSW) 1(;;bad) 2(;;pw3) 3(;;pw3)", "Authorization", bob).body().contains("ERROR"));
        assertTrue(dispatcher.fun("F(EXB;KS_196_01A;CHG.PSW) 1(;;pw1) 2(;;pw3) 3(;;pw3)", "Authorization", bob).body().contains("Successfully changed password"));
        // Logs in with the new password pw3; the token obtained earlier for BOB stays in use for
        // the calls below.
        dispatcher.login("BOB", "pw3");
        // EXT.AUT links BOB to user QBOB on AS400, which IDP.LST later returns as the key of its
        // first child.
        assertTrue(dispatcher.fun("F(EXB;KS_196_01A;EXT.AUT) 1(;;QBOB) 2(;;AS400)", "Authorization", bob).body().contains("userId = QBOB"));
        // the input panels: one empty editable row, its columns in the order CRT.USR, CHG.PSW and EXT.AUT read them
        for (String[] panel : new String[][] {{"INS.INP", "[USR, PSW, CON_PSW]"}, {"CHG.INP", "[OLD_PSW, PSW, CON_PSW]"}, {"IDP.INP", "[USER_ID, IDP]"}}) {
            // Each panel's column names must match the expected list in order, and the first cell
            // of its first row must be editable.
            JsonNode table = MAPPER.readTree(dispatcher.fun("F(EXB;KS_196_01A;" + panel[0] + ")", "Authorization", bob).body());
            assertEquals(panel[1], table.get("columns").findValuesAsText("name").toString());
            assertTrue(table.at("/rows/0/cells").elements().next().get("isEditable").asBoolean());
        }
        assertEquals("BOB", MAPPER.readTree(dispatcher.fun("F(EXB;KS_196_01A;USR.INF)", "Authorization", bob).body()).at("/rows/0/cells/USERNAME/value").asText());
        assertEquals("AS400", MAPPER.readTree(dispatcher.fun("F(EXB;KS_196_01A;IDP.LST)", "Authorization", bob).body()).at("/children/0/obj/k").asText());
        // Both MU_265 health checks pass through the MU_265_* whitelist entry and report OK.
        assertTrue(dispatcher.fun("F(EXB;MU_265_01A;HLT.CHK)", "Authorization", token).body().contains("\"OK\""));
        assertTrue(dispatcher.fun("F(EXB;MU_265_01B;HLT.CHK)", "Authorization", token).body().contains("\"OK\""));
    }
}
