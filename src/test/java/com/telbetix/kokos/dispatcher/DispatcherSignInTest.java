package com.telbetix.kokos.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GoogleSignIn;
import standin.OidcIdentityProvider;

/**
 * The sign-in flows of the dispatcher started from its Main: its OAuth2 provider for client apps,
 * Google sign-in and the v3 OpenID Connect login, the providers being the stand-ins.
 */
class DispatcherSignInTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String GREET = "F(EXB;SDK_TEST_SVC;GREET) 1(;;WORLD)";
    private static DispatcherTestSupport dispatcher;
    private static GoogleSignIn google;
    private static OidcIdentityProvider idp;

    @BeforeAll
    static void start() throws Exception {
        google = new GoogleSignIn(0, "john@example.com");
        idp = new OidcIdentityProvider(0, "jane", "kokos", "kokos-secret");
        String g = google.baseUrl();
        dispatcher = new DispatcherTestSupport("""
                oauth:
                  apps: [{name: client, clientId: client-1, clientSecret: s3cret}]
                  idps: [{name: google, clientId: g-id, clientSecret: g-secret}]
                oidc:
                  discoveryUrl: %s/.well-known/openid-configuration
                  clientId: kokos
                  clientSecret: kokos-secret
                  swaggerClientId: swagger-ui
                  redirectUris: ["http://127.0.0.1:${port}/", "myapp://"]
                """.formatted(idp.baseUrl()), """
                DEMO:
                  libs: [demo]
                  authentication: {public: false}
                GOO:
                  libs: [demo]
                  authentication:
                    public: false
                    customAuthentication: {enabled: true, serviceName: DISP_TEST_SVC, serviceParams: "APP(%s)"}
                """, "-Dkokos.google.authUrl=" + g + "/o/oauth2/v2/auth", "-Dkokos.google.tokenUrl=" + g + "/token",
                "-Dkokos.google.userinfoUrl=" + g + "/oauth2/v2/userinfo");
    }

    @Test
    void aClientAppGetsACodeThroughTheLoginPageAndRedeemsItOnceWithItsSecret() throws Exception {
        HttpResponse<String> authorize = dispatcher.get("/api/DEMO/v2/authentication/oauth2/authorize?clientId=client-1&state=st1");
        assertEquals(307, authorize.statusCode());
        String loginPage = location(authorize);
        assertTrue(loginPage.startsWith("/app/DEMO/authentication/oauth2/login?clientId=client-1&redirectUri="), loginPage);
        HttpResponse<String> page = dispatcher.get(loginPage);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("action=\"/api/DEMO/v2/authentication/oauth2/login\"") && page.body().contains("value=\"st1\""), page.body());
        assertEquals(401, dispatcher.get("/api/DEMO/v2/authentication/oauth2/authorize?clientId=nobody&state=st1").statusCode());

        String form = "clientId=client-1&state=st1&user=ADMIN&password=";
        assertTrue(location(dispatcher.post("/api/DEMO/v2/authentication/oauth2/login", "application/x-www-form-urlencoded", form + "wrong"))
                .contains("/oauth2/login?"));
        HttpResponse<String> login = dispatcher.post("/api/DEMO/v2/authentication/oauth2/login", "application/x-www-form-urlencoded", form + "secret");
        assertEquals(307, login.statusCode());
        String code = location(login).replaceAll(".*[?&]code=", "");
        assertTrue(location(login).startsWith("/app/DEMO/authentication/oauth2/authorize/successful?code="));

        JsonNode polled = MAPPER.readTree(dispatcher.get("/api/DEMO/v2/authentication/oauth2/token/poll?state=st1&clientId=client-1").body());
        assertEquals(code, polled.get("code").asText());
        String token = "clientId=client-1&state=st1&code=" + code + "&clientSecret=";
        assertEquals(401, dispatcher.post("/api/DEMO/v2/authentication/oauth2/token", "application/x-www-form-urlencoded", token + "bad").statusCode());
        HttpResponse<String> tokens = dispatcher.post("/api/DEMO/v2/authentication/oauth2/token", "application/x-www-form-urlencoded", token + "s3cret");
        assertEquals(200, tokens.statusCode());
        assertEquals(200, dispatcher.fun(GREET, "Authorization", MAPPER.readTree(tokens.body()).get("accessToken").asText()).statusCode());
        assertEquals(401, dispatcher.post("/api/DEMO/v2/authentication/oauth2/token", "application/x-www-form-urlencoded", token + "s3cret").statusCode());
        assertNotEquals(200, dispatcher.get("/api/DEMO/v2/authentication/oauth2/token/poll?state=st1&clientId=client-1").statusCode());

        String cookie = "AuthToken=" + dispatcher.login("ADMIN", "secret").replace("Bearer ", "");
        assertTrue(location(dispatcher.get("/api/DEMO/v2/authentication/oauth2/authorize?clientId=client-1&state=st2", "Cookie", cookie))
                .startsWith("/app/DEMO/authentication/oauth2/authorize?clientId=client-1"));
        assertTrue(location(dispatcher.post("/api/DEMO/v2/authentication/oauth2/authorize", "application/x-www-form-urlencoded",
                "clientId=client-1&state=st2", "Cookie", cookie)).startsWith("/app/DEMO/authentication/oauth2/authorize/successful?code="));
    }

    @Test
    void googleSignInLogsInTheUserTheAppsLoginServiceNamesForTheEmail() throws Exception {
        String host = "127.0.0.1:" + dispatcher.port;
        HttpResponse<String> init = dispatcher.get("/api/GOO/v2/authentication/oauth2/google?fun=F(A;B;C)", "X-Forwarded-Host", host);
        assertEquals(307, init.statusCode());
        assertTrue(location(init).startsWith(google.baseUrl() + "/o/oauth2/v2/auth?client_id=g-id&redirect_uri=https"));
        URI callback = URI.create(location(dispatcher.get(location(init))));
        assertEquals("https://" + host + "/api/v2/authentication/oauth2/google/token", callback.getScheme() + "://" + callback.getRawAuthority() + callback.getPath());

        HttpResponse<String> signedIn = dispatcher.get(callback.getRawPath() + "?" + callback.getRawQuery(), "X-Forwarded-Host", host);
        assertEquals(302, signedIn.statusCode());
        assertEquals("https://" + host + "/web/app/GOO?fun=F%28A%3BB%3BC%29", location(signedIn));
        String token = DispatcherTestSupport.cookie(signedIn, "AuthToken").split("[=;]")[1];
        HttpResponse<String> greeting = dispatcher.post("/api/GOO/v2/fun", "application/json", "{\"fun\": \"" + GREET + "\"}",
                "Authorization", token, "Accept", "application/telbetix-json");
        assertTrue(greeting.body().contains("Hello WORLD from JOHN"), greeting.body());
        // GOO's custom authentication names no CCSID: the API key is issued without one
        JsonNode apiKey = MAPPER.readTree(dispatcher.post("/api/GOO/v2/fun", "application/json", "{\"fun\": \"F(TRE;KS_196_01B;CRT.API)\"}",
                "Authorization", token, "Accept", "application/telbetix-json").body());
        assertNotEquals("", apiKey.at("/children/0/value").asText(), apiKey.toString());

        HttpResponse<String> replay = dispatcher.get(callback.getRawPath() + "?" + callback.getRawQuery(), "X-Forwarded-Host", host);
        assertTrue(location(replay).startsWith("https://" + host + "/app/GOO/authentication/oauth2/authorize/error?error=Unauthorized"), location(replay));
    }

    @Test
    void theCustomLoginRefusesAPasswordWhoseBracketsDoNotPair() throws Exception {
        String login = "/api/GOO/v2/authentication";
        assertEquals(200, dispatcher.post(login, "application/json", "{\"usr\": \"john\", \"pwd\": \"secret\"}").statusCode());
        assertEquals(401, dispatcher.post(login, "application/json", "{\"usr\": \"john\", \"pwd\": \"secret) G(x\"}").statusCode());
    }

    @Test
    void theV3LoginGoesThroughTheIdentityProviderWithPkceToTheWebAppOrANativeApp() throws Exception {
        String origin = "http://127.0.0.1:" + dispatcher.port;
        assertEquals(400, dispatcher.get("/api/DEMO/v3/authentication/oidc/login?post_login_redirect=" + enc("https://evil.example/")).statusCode());
        HttpResponse<String> login = dispatcher.get("/api/DEMO/v3/authentication/oidc/login?fun=F(A;B;C)&post_login_redirect=" + enc(origin + "/web/app/DEMO"));
        assertEquals(302, login.statusCode());
        assertTrue(location(login).startsWith(idp.baseUrl() + "/authorize?response_type=code"), location(login));
        HttpResponse<String> web = dispatcher.get(location(dispatcher.get(location(login))));
        assertEquals(origin + "/web/app/DEMO?fun=F%28A%3BB%3BC%29", location(web));
        assertTrue(DispatcherTestSupport.cookie(web, "V3AuthToken").contains("HttpOnly"));
        DispatcherTestSupport.cookie(web, "V3RefreshAuthToken");
        // GOO has custom authentication: its v3 session variables come from F(TRE;WE_110_04;*SESSION)
        login = dispatcher.get("/api/GOO/v3/authentication/oidc/login?post_login_redirect=" + enc(origin + "/web/app/GOO"));
        String goo = value(DispatcherTestSupport.cookie(dispatcher.get(location(dispatcher.get(location(login)))), "V3AuthToken"));
        JsonNode variables = MAPPER.readTree(dispatcher.get("/api/GOO/v3/authentication/session", "Authorization", "Bearer " + goo).body());
        assertEquals("SESSION_USER=jane", variables.at("/variables/0/cod").asText() + "=" + variables.at("/variables/0/value").asText());

        login = dispatcher.get("/api/DEMO/v3/authentication/oidc/login?nativeAuthCallback=" + enc("myapp://done") + "&post_login_redirect=" + enc(origin + "/"));
        String callback = location(dispatcher.get(location(login)));
        String nativeRedirect = location(dispatcher.get(callback));
        assertTrue(nativeRedirect.startsWith("myapp://done?code="), nativeRedirect);
        String redeem = "/api/DEMO/v3/authentication/oidc/redeem?code=" + nativeRedirect.substring("myapp://done?code=".length());
        HttpResponse<String> redeemed = dispatcher.get(redeem);
        assertEquals("/web/app/DEMO", URI.create(location(redeemed)).getPath());
        DispatcherTestSupport.cookie(redeemed, "V3AuthToken");
        assertEquals(401, dispatcher.get(redeem).statusCode());

        assertTrue(location(dispatcher.get(callback)).startsWith(origin + "/app/DEMO/authentication/oauth2/authorize/error?error=Login+timeout"));
    }

    @Test
    void theIdentityProvidersSettingsReachSwaggerAndTheDiscoveryAndTokenProxies() throws Exception {
        String openapi = dispatcher.get("/swagger/openapi.yaml").body();
        assertTrue(openapi.contains("authorizationUrl: " + idp.baseUrl() + "/authorize") && openapi.contains("tokenUrl: " + idp.baseUrl() + "/token"), openapi);
        assertTrue(dispatcher.get("/swagger/swagger-initializer.js").body().contains("clientId: \"swagger-ui\""));
        assertEquals(404, dispatcher.get("/swagger/none.js").statusCode());
        assertTrue(dispatcher.get("/api/DEMO/v3/authentication/oidc/discovery").body().contains("\"token_endpoint\""));
        HttpResponse<String> token = dispatcher.post("/api/DEMO/v3/authentication/oidc/token", "application/x-www-form-urlencoded", "grant_type=authorization_code&code=nope");
        assertEquals(400, token.statusCode());
        assertTrue(token.body().contains("invalid_grant"));
    }

    @Test
    void anExpiredV3SessionIsRefreshedOnceForConcurrentCallsAndLogoutEndsIt() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@127.0.0.1:5672");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            channel.exchangeDeclare(RabbitMQManager.TELBETIX_EXCHANGE_AUTH_EVT, "topic", true);
            String events = channel.queueDeclare().getQueue();
            channel.queueBind(events, RabbitMQManager.TELBETIX_EXCHANGE_AUTH_EVT, RabbitMQManager.AUTHENTICATION_EVT_QUEUE_NAME + RabbitMQManager.SUFFIX_ROUTING_KEY);

            idp.setAccessTokenSeconds(2);
            HttpResponse<String> login = dispatcher.get("/api/DEMO/v3/authentication/oidc/login?post_login_redirect=" + enc("http://127.0.0.1:" + dispatcher.port + "/"));
            HttpResponse<String> web = dispatcher.get(location(dispatcher.get(location(login))));
            idp.setAccessTokenSeconds(300);
            String access = value(DispatcherTestSupport.cookie(web, "V3AuthToken"));
            String refresh = "V3RefreshAuthToken=" + value(DispatcherTestSupport.cookie(web, "V3RefreshAuthToken"));
            String session = "/api/DEMO/v3/authentication/session";
            assertEquals(200, dispatcher.get(session, "Authorization", "Bearer " + access).statusCode());
            HttpResponse<String> none = dispatcher.get(session);
            assertEquals(401, none.statusCode());
            assertTrue(none.headers().firstValue("WWW-Authenticate").orElseThrow().startsWith("Bearer resource_metadata="));
            String forged = JWT.create().withIssuer(idp.baseUrl()).withClaim("sid", "x").sign(Algorithm.HMAC256("not-the-idp"));
            assertEquals(401, dispatcher.get(session, "Authorization", "Bearer " + forged).statusCode());

            Thread.sleep(2_100);
            assertEquals(401, dispatcher.get(session, "Authorization", "Bearer " + access).statusCode());
            List<CompletableFuture<HttpResponse<String>>> calls = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                calls.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        return dispatcher.get(session, "Cookie", "V3AuthToken=" + access + "; " + refresh);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }));
            }
            String renewed = null;
            for (CompletableFuture<HttpResponse<String>> call : calls) {
                HttpResponse<String> response = call.get();
                assertEquals(200, response.statusCode(), response.body());
                String token = value(DispatcherTestSupport.cookie(response, "V3AuthToken"));
                assertTrue(renewed == null || renewed.equals(token), "the follower took the leader's tokens");
                renewed = token;
            }
            assertNotEquals(access, renewed);
            String sid = JWT.decode(access).getClaim("sid").asString();
            assertEquals(sid, MAPPER.readTree(nextEvent(channel, events)).at("/user/sessionId").asText());
            assertEquals(null, channel.basicGet(events, true), "one refresh, so one SessionRefreshEvent");

            HttpResponse<String> logout = dispatcher.get("/api/DEMO/v3/authentication/oidc/logout", "Cookie", "V3AuthToken=" + renewed + "; " + refresh);
            assertEquals(204, logout.statusCode());
            assertTrue(DispatcherTestSupport.cookie(logout, "V3AuthToken").contains("Max-Age=0"));
            JsonNode loggedOut = MAPPER.readTree(nextEvent(channel, events));
            assertEquals("jane", loggedOut.at("/user/username").asText());
            assertEquals(sid, loggedOut.at("/user/sessionId").asText());
            assertEquals(401, dispatcher.get(session, "Cookie", refresh).statusCode());
        }
    }

    private static byte[] nextEvent(Channel channel, String queue) throws Exception {
        for (int i = 0; i < 100; i++) {
            GetResponse message = channel.basicGet(queue, true);
            if (message != null) {
                return message.getBody();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no event on " + queue);
    }

    private static String value(String setCookie) {
        return setCookie.substring(setCookie.indexOf('=') + 1, setCookie.indexOf(';'));
    }

    private static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElseThrow(() -> new AssertionError(response.statusCode() + " " + response.body()));
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
