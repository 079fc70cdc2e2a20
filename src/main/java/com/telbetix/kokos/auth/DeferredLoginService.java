package com.telbetix.kokos.auth;

import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.DeferredLoginDto;
import com.telbetix.kokos.auth.model.LoginResponse;
import com.telbetix.kokos.auth.model.TelbetixLogin;
import com.telbetix.kokos.scpclo.model.ScpClo;
import com.telbetix.kokos.scpclo.model.ScpCloSetup;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Deferred login
 * <p>After a successful login, the tokens and the variables are stored in the session under a one-time password (OTP),
 * which is kept for {@code DEFER_TTL} seconds.
 * <p>The OTP can then be exchanged once for the login response; the session data are cleared on validation.
 */
public class DeferredLoginService {

    private static final int DEFER_TTL = 120; // Deferred otp time limit in seconds
    // Attributes used to load the HashMap
    private static final String OTP = "otp";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String VARIABLES = "variables";

    /**
     * Runs a full login first, which already stores the variables under the new session. The
     * tokens are then kept under the OTP for DEFER_TTL seconds.
     */
    public DeferredLoginDto authorize(TelbetixLogin loginDto, App env) throws Exception {
        // Try login with configured provider via standard authentication
        LoginService loginService = new LoginService();
        LoginResponse loginResponse = loginService.login(loginDto, env);

        // Create otp and Session
        String key = UUID.randomUUID().toString() + LocalDateTime.now();
        String otp = Base64.getEncoder().encodeToString(key.getBytes());
        DeferredLoginDto deferredLoginDto = new DeferredLoginDto();
        deferredLoginDto.setSessionId(loginResponse.getSessionId());
        deferredLoginDto.setOtp(otp);

        // Prepare data map
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put(OTP, otp);
        data.put(ACCESS_TOKEN, loginResponse.getAccessToken());
        data.put(REFRESH_TOKEN, loginResponse.getRefreshToken());
        // Stored as JSON of the ScpCloSetup; validate reads it back with the same class.
        data.put(VARIABLES, new String(ObjectMapperWrapper.getWriter().writeValueAsString(loginResponse.getScpClo().getSetup())));

        // save data map
        new SessionDAO(sessionUser(loginResponse.getSessionId(), loginDto.getApp())).save(otp, data, DEFER_TTL);
        // return deferred authentication data
        return deferredLoginDto;
    }

    public LoginResponse validate(DeferredLoginDto deferredLoginDto) throws IOException {
        SessionDAO sessionDAO = new SessionDAO(sessionUser(deferredLoginDto.getSessionId(), deferredLoginDto.getAppId()));

        // Load Session data
        Map<String, String> data = sessionDAO.read(deferredLoginDto.getOtp());
        // Check the otp
        String otp = data.get(OTP);
        // A missing OTP, whether expired or unknown, gives null instead of an exception.
        if (otp == null) {
            return null; // Session expired or otp not found
        } else {
            // Rebuild the login information
            LoginResponse loginResponse = new LoginResponse();
            loginResponse.setSessionId(deferredLoginDto.getSessionId());
            loginResponse.setAccessToken(data.get(ACCESS_TOKEN));
            loginResponse.setRefreshToken(data.get(REFRESH_TOKEN));
            ScpClo scpClo = new ScpClo();
            ScpCloSetup setup = ObjectMapperWrapper.getReader().readValue(data.get(VARIABLES), ScpCloSetup.class);
            scpClo.setSetup(setup);
            loginResponse.setScpClo(scpClo);

            // Delete the entire Session including the variables.
            sessionDAO.clear();

            // saveVariables
            Map<String, String> variables = new HashMap<>();
            loginResponse.getScpClo().getSetup().getVariables().forEach(e -> variables.put(e.getCod(), e.getValue()));
            sessionDAO.saveVariables(variables, (int) KokosAuthConfiguration.getInstance().getAccessTokenDuration().toSeconds());

            return loginResponse;
        }
    }

    /**
     * The session a SessionDAO keys its data by: the session id within the app.
     */
    static KokosUser sessionUser(String sessionId, String app) {
        // Only the session id and app are set; the other user fields stay unset.
        KokosUser user = new KokosUser();
        user.setSessionId(sessionId);
        user.setApp(app);
        return user;
    }
}
