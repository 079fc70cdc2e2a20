/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google sign-in (not rebuilt): /o/oauth2/v2/auth, /token and /oauth2/v2/userinfo,
 * with one account, whose e-mail userinfo answers. The dispatcher reaches it through the system
 * properties kokos.google.authUrl, kokos.google.tokenUrl and kokos.google.userinfoUrl.
 * Run by hand: java standin.GoogleSignIn &lt;port&gt; &lt;email&gt;.
 */
public class GoogleSignIn extends SignInServer {

    public GoogleSignIn(int port, String email) throws IOException {
        super(port, email);
        server.createContext("/o/oauth2/v2/auth", this::authorize);
        server.createContext("/token", exchange -> {
            if (redeem(form(exchange)) == null) {
                json(exchange, 400, Map.of("error", "invalid_grant"));
                return;
            }
            String token = UUID.randomUUID().toString();
            accessTokens.put(token, account);
            json(exchange, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600));
        });
        server.createContext("/oauth2/v2/userinfo", exchange -> {
            String signedIn = bearer(exchange);
            if (signedIn == null) {
                json(exchange, 401, Map.of("error", "invalid_token"));
            } else {
                // Answers only email and verified_email, where Google also returns an id and, by
                // scope, name and picture.
                json(exchange, 200, Map.of("email", signedIn, "verified_email", true));
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Google sign-in stand-in on " + new GoogleSignIn(Integer.parseInt(args[0]), args[1]).baseUrl());
    }
}
