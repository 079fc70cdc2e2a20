/*
 * Stores local users in a MongoDB collection and checks their passwords and API keys. Every
 * database step goes through withCredentials, which opens a client from the configured document
 * data source, runs one lambda against the credentials collection and closes the client, so no
 * connection is shared between calls. A password is kept as a random salt and a PBKDF2 result
 * joined by a colon: hash writes that form and matches reads it back. API keys are HMAC-signed
 * JWTs written to the user's apiKey field. verifyApiKey accepts a key only if its signature holds
 * and it equals the value stored for the user named in its claims.
 */
package com.telbetix.kokos.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.exception.EncryptionException;
import com.telbetix.kokos.auth.exception.KokosAuthenticationException;
import com.telbetix.kokos.auth.exception.UserAlreadyRegisteredException;
import com.telbetix.kokos.auth.model.AuthInfo;
import com.telbetix.kokos.auth.model.Claims;
import com.telbetix.kokos.auth.model.Credentials;
import com.telbetix.kokos.auth.model.ExternalAuthInfo;
import com.telbetix.kokos.auth.model.TelbetixLogin;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bson.Document;

/**
 * The dispatcher's own identity provider: users in the data_auth.credentials collection of the
 * auth data source, passwords as salted PBKDF2 hashes, one API key per user.
 */
public class TelbetixAuthManager {

    /**
     * Collection name inside the data source's database; withCredentials opens it afresh on each
     * call.
     */
    private static final String COLLECTION = "credentials";
    private static final String USER = "user";
    private static final String PASSWORD = "password";
    private static final String API_KEY = "apiKey";
    private static final String AUTH_INFO = "authInfo";
    /**
     * PBKDF2 iteration count used by both hash and matches; it is not written into the stored
     * value, so changing it makes every existing hash stop matching.
     */
    private static final int ITERATIONS = 65536;

    /**
     * Returns the stored user name on success, and an unknown user and a wrong password get the
     * same message. A wrong or null password writes failedAttempts + 1 before throwing, using the
     * count read at the start of the call: a stored 2 becomes 3. A match resets the count to 0 and
     * records the current time as the last authentication date. A null user id also fails, because
     * find returns null for it.
     */
    public String login(TelbetixLogin loginDto) throws Exception {
        Credentials credentials = withCredentials(c -> find(c, loginDto.getUserId()));
        if (credentials == null) {
            throw new KokosAuthenticationException("Invalid username or password");
        }
        AuthInfo info = credentials.getAuthInfo();
        // A null password is refused here because pbkdf2 calls toCharArray on it.
        if (loginDto.getPassword() == null || !matches(loginDto.getPassword(), credentials.getPassword())) {
            withCredentials(c -> c.updateOne(Filters.eq(USER, credentials.getUser()),
                    Updates.set(AUTH_INFO + ".failedAttempts", info.getFailedAttempts() + 1)));
            throw new KokosAuthenticationException("Invalid username or password");
        }
        withCredentials(c -> c.updateOne(Filters.eq(USER, credentials.getUser()), Updates.combine(
                Updates.set(AUTH_INFO + ".failedAttempts", 0),
                Updates.set(AUTH_INFO + ".lastAuthenticationDate", new Date()))));
        return credentials.getUser();
    }

    /**
     * Refuses a name that already exists. Otherwise it inserts a document with the salted hash and
     * an authInfo holding a new AuthInfo's default status and zero failed attempts. No apiKey
     * field is written, so toCredentials reads the key as null until createOrUpdateApiKey runs.
     */
    public void createUser(String username, String password) throws EncryptionException, UserAlreadyRegisteredException {
        if (withCredentials(c -> find(c, username)) != null) {
            throw new UserAlreadyRegisteredException("User " + username + " already registered");
        }
        // Hashing runs outside the lambda because hash throws the checked EncryptionException,
        // which Function.apply cannot throw.
        String hash = hash(password);
        withCredentials(c -> c.insertOne(new Document(USER, username).append(PASSWORD, hash)
                .append(AUTH_INFO, new Document("status", new AuthInfo().getStatus()).append("failedAttempts", 0))));
    }

    /**
     * The current password must match before anything else is checked, so an unknown user, a null
     * old password and a wrong one all give the same error. The new password must be non-null, not
     * blank and equal to its confirmation: a confirmed " " still fails isBlank. Only then is a
     * fresh salt and hash written over the old value.
     */
    public void changePassword(String username, String oldPassword, String password, String confirmedPassword)
            throws KokosAuthenticationException, EncryptionException {
        Credentials credentials = withCredentials(c -> find(c, username));
        if (credentials == null || oldPassword == null || !matches(oldPassword, credentials.getPassword())) {
            throw new KokosAuthenticationException("Wrong password");
        }
        if (password == null || password.isBlank() || !password.equals(confirmedPassword)) {
            throw new KokosAuthenticationException("Passwords don't match");
        }
        String hash = hash(password);
        withCredentials(c -> c.updateOne(Filters.eq(USER, username), Updates.set(PASSWORD, hash)));
    }

    /**
     * Reads every document in one client session and maps each one through toCredentials, and an
     * empty collection gives an empty list. The list is filled inside the lambda because the
     * cursor needs the client that withCredentials closes on return.
     */
    public List<Credentials> getAllUsers() {
        return withCredentials(c -> {
            List<Credentials> users = new ArrayList<>();
            c.find().forEach(d -> users.add(toCredentials(d)));
            return users;
        });
    }

    /**
     * Same lookup as login but with no password check; a null name also ends in the not-found
     * exception.
     */
    public Credentials getAuthenticationUserInfo(String username) throws KokosAuthenticationException {
        Credentials credentials = withCredentials(c -> find(c, username));
        if (credentials == null) {
            throw new KokosAuthenticationException("User " + username + " not found");
        }
        return credentials;
    }

    /**
     * Checks first that the user exists, then adds an identityProvider/userId pair to
     * authInfo.externalAuths. addToSet leaves the array unchanged when an equal subdocument with
     * the same fields in the same order is already present, so repeating the call adds no
     * duplicate.
     */
    public void allowExternalAuth(String username, String userId, ExternalAuthInfo.IdentityProviders idp)
            throws KokosAuthenticationException {
        getAuthenticationUserInfo(username);
        withCredentials(c -> c.updateOne(Filters.eq(USER, username), Updates.addToSet(AUTH_INFO + ".externalAuths",
                new Document("identityProvider", idp.name()).append("userId", userId))));
    }

    /**
     * Signs an API key with the API key secret for the user's claims and keeps it as the user's
     * only key, so a new key revokes the previous one. A null expiration gives a key that doesn't
     * expire.
     */
    public String createOrUpdateApiKey(String username, Map<String, String> claims, Date expiresAt) {
        // The random JWT id makes each key distinct, even when two keys are issued for the same
        // user and claims within the same second.
        JWTCreator.Builder builder = JWT.create().withIssuedAt(new Date()).withJWTId(UUID.randomUUID().toString())
                .withClaim(Claims.USERNAME.name(), username);
        claims.forEach(builder::withClaim);
        if (expiresAt != null) {
            builder.withExpiresAt(expiresAt);
        }
        String apiKey = builder.sign(apiKeyAlgorithm());
        // updateOne with no match writes nothing, so for an unknown user a key is still returned,
        // but verifyApiKey will refuse it.
        withCredentials(c -> c.updateOne(Filters.eq(USER, username), Updates.set(API_KEY, apiKey)));
        return apiKey;
    }

    /**
     * Makes two checks. First the JWT library checks the signature and any exp claim. Then the key
     * must equal the one stored for its USERNAME claim, so a correctly signed key that has since
     * been replaced is refused. It returns the key's string claims: USERNAME, the claims given at
     * creation and the jti, but not the numeric iat or exp.
     */
    public Map<String, String> verifyApiKey(String apiKey) throws KokosAuthenticationException {
        DecodedJWT jwt;
        try {
            jwt = JWT.require(apiKeyAlgorithm()).build().verify(apiKey);
        } catch (JWTVerificationException e) {
            throw new KokosAuthenticationException("Invalid API key");
        }
        Map<String, String> claims = new TokenManager().resolveClaims(jwt);
        // A key without USERNAME gives a null name, which find turns into null and so into the
        // refusal below.
        Credentials credentials = withCredentials(c -> find(c, claims.get(Claims.USERNAME.name())));
        if (credentials == null || !apiKey.equals(credentials.getApiKey())) {
            throw new KokosAuthenticationException("Invalid API key");
        }
        return claims;
    }

    /**
     * Uses the API key secret, which is held apart from the token secret TokenManager signs with,
     * so session tokens and API keys verify as each other only if both secrets are set to the same
     * value.
     */
    private static Algorithm apiKeyAlgorithm() {
        return Algorithm.HMAC256(KokosAuthConfiguration.getInstance().getApiKeySecret());
    }

    /**
     * The client is closed as soon as the action returns, so the action must finish all its
     * reading, cursor iteration included, before it returns.
     */
    private static <T> T withCredentials(Function<MongoCollection<Document>, T> action) {
        DocumentDatabaseDataSource ds = KokosAuthConfiguration.getInstance().getDataSource().asDocumentDatabase();
        try (MongoClient client = MongoClients.create(ds.getUri())) {
            return action.apply(client.getDatabase(ds.getDatabase()).getCollection(COLLECTION));
        }
    }

    private static Credentials find(MongoCollection<Document> collection, String username) {
        // A null name is not sent as a query, and if several documents share a name, first()
        // returns just one of them.
        Document document = username == null ? null : collection.find(Filters.eq(USER, username)).first();
        return document == null ? null : toCredentials(document);
    }

    /**
     * Missing string and date fields map to null, a missing failedAttempts to 0, and a missing
     * authInfo or externalAuths to empty, so documents without those fields still load. An
     * identityProvider value that names no enum constant makes valueOf throw.
     */
    private static Credentials toCredentials(Document document) {
        Credentials credentials = new Credentials();
        credentials.setUser(document.getString(USER));
        credentials.setPassword(document.getString(PASSWORD));
        credentials.setApiKey(document.getString(API_KEY));
        Document info = document.get(AUTH_INFO, new Document());
        AuthInfo authInfo = credentials.getAuthInfo();
        authInfo.setStatus(info.getString("status"));
        authInfo.setFailedAttempts(info.getInteger("failedAttempts", 0));
        authInfo.setLastAuthenticationDate(info.getDate("lastAuthenticationDate"));
        authInfo.setPasswordExpirationDate(info.getDate("passwordExpirationDate"));
        for (Document external : info.getList("externalAuths", Document.class, List.of())) {
            ExternalAuthInfo externalAuth = new ExternalAuthInfo();
            externalAuth.setIdentityProvider(ExternalAuthInfo.IdentityProviders.valueOf(external.getString("identityProvider")));
            externalAuth.setUserId(external.getString("userId"));
            authInfo.getExternalAuths().add(externalAuth);
        }
        return credentials;
    }

    /**
     * "salt:hash", both Base64, PBKDF2 with HMAC-SHA256.
     */
    private static String hash(String password) throws EncryptionException {
        // 16 fresh random bytes on each call, so hashing the same password twice gives different
        // strings; matches takes the salt back out of the stored value.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
    }

    /**
     * A null or malformed stored value counts as no match rather than an error: "a:b:c" splits
     * into 3 parts, and "salt:" splits into 1 part because split drops trailing empty strings.
     * Invalid Base64 in either part makes the decoder throw IllegalArgumentException. Otherwise
     * the password is derived again with the stored salt, and MessageDigest.isEqual compares the
     * two byte arrays in time that does not depend on where they differ.
     */
    private static boolean matches(String password, String stored) throws EncryptionException {
        String[] parts = stored == null ? new String[0] : stored.split(":");
        if (parts.length != 2) {
            return false;
        }
        return MessageDigest.isEqual(pbkdf2(password, Base64.getDecoder().decode(parts[0])), Base64.getDecoder().decode(parts[1]));
    }

    /**
     * A 256-bit key gives 32 bytes, so the hash part is 44 Base64 characters and the 16-byte salt
     * part is 24.
     */
    private static byte[] pbkdf2(String password, byte[] salt) throws EncryptionException {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new EncryptionException("Unable to hash the password", e);
        }
    }
}
