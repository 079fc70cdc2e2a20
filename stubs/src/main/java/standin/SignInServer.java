/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in base for the sign-in services the dispatcher calls (Google, an OpenID Connect identity
 * provider), which are not rebuilt: an HTTP server on 127.0.0.1 that signs in one configured
 * account without asking, hands out one-time codes and answers the token and userinfo calls.
 */
abstract class SignInServer {

    protected final HttpServer server;
    protected final String account;
    protected final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    protected final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    protected SignInServer(int port, String account) throws IOException {
        this.account = account;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The authorization endpoint: the account is signed in at once and the browser goes back to
     * redirect_uri with a fresh code and the state it brought.
     */
    protected void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = RegexManager.parseQueryParamsExpression(exchange.getRequestURI().getRawQuery());
        String code = java.util.UUID.randomUUID().toString();
        codes.put(code, query);
        String redirect = query.get("redirect_uri");
        exchange.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?")
                + "code=" + code + "&state=" + java.net.URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * The code's authorization request, once; null for an unknown or used code, or another
     * redirect_uri.
     */
    protected Map<String, String> redeem(Map<String, String> form) {
        Map<String, String> request = codes.remove(String.valueOf(form.get("code")));
        // The code is not checked against the client_id it was issued for. OAuth 2.0 requires the
        // server to bind a code to that client.
        return request != null && request.get("redirect_uri").equals(form.get("redirect_uri")) ? request : null;
    }

    protected static Map<String, String> form(HttpExchange exchange) throws IOException {
        return RegexManager.parseQueryParamsExpression(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    protected String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // The lookup ignores the JWT's exp, so a token still gets userinfo after it expires. A
        // real provider rejects expired tokens.
        return header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
    }

    protected static void json(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (Entry<String, Object> e : body.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":");
            json.append(e.getValue() instanceof String ? "\"" + e.getValue() + "\"" : String.valueOf(e.getValue()));
        }
        send(exchange, status, json.append('}').toString());
    }

    protected static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
