/*
 * Logs a user in to an app and builds the response with tokens and session variables. login
 * chooses how the user is checked: public apps first take their configured credentials, then
 * either the app's custom auth manager or the Telbetix identity provider checks them.
 * createLoginResponse is static and is also called by the Google OAuth2 flow; it signs an access
 * and a refresh token sharing one session id and prepares the app's scpClo variables. It then
 * saves those variables in the session store for as long as an access token lasts.
 */
package com.telbetix.kokos.auth;

import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.Claims;
import com.telbetix.kokos.auth.model.CustomLoginResponse;
import com.telbetix.kokos.auth.model.LoginResponse;
import com.telbetix.kokos.auth.model.TelbetixLogin;
import com.telbetix.kokos.auth.model.TokenTypes;
import com.telbetix.kokos.scpclo.ScpCloInterpreter;
import com.telbetix.kokos.scpclo.model.ScpClo;
import com.telbetix.kokos.scpclo.model.ScpCloVariable;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class LoginService {

    /**
     * Variable code, matched case-insensitively, that gets a develop marker for develop apps.
     */
    private static final String SCPCLO_ENV_NAME = "*IU_DES";

    public LoginResponse login(TelbetixLogin loginDto, App app) throws Exception {
        // Puts the app and user id into the logging context so later log lines carry them.
        LoggerManager.setMDCArgument("", loginDto.getApp(), loginDto.getUserId(), "");
        String applicationUser = null;
        Properties properties = new Properties();
        ScpClo scpClo = null;
        if (app.getAuthentication() != null) {
            // Public apps overwrite the submitted credentials with the configured ones before
            // either branch runs, so the login uses that account.
            if (app.getAuthentication().isPublic()) {
                loginDto.setUserId(app.getAuthentication().getUser());
                loginDto.setPassword(app.getAuthentication().getPassword());
            }
            if (app.getAuthentication().getCustomAuthentication() != null && app.getAuthentication().getCustomAuthentication().isEnabled()) {
                CustomLoginResponse customLoginResponse = new CustomAuthManager().login(loginDto, app);
                // In the custom branch the user name comes from the DTO, while properties and the
                // initial scpClo come from the custom response.
                applicationUser = loginDto.getUserId();
                properties = customLoginResponse.getProperties();
                scpClo = customLoginResponse.getVariables();
            } else {
                // The span times only the identity provider call.
                TelbetixSpan span = new TelbetixSpan().startSpan("Login with Telbetix Identity Provider");
                applicationUser = new TelbetixAuthManager().login(loginDto);
                span.endSpan();
            }
        }
        return createLoginResponse(applicationUser, loginDto.getApp(), properties, app, scpClo);
    }

    public static LoginResponse createLoginResponse(String applicationUser, String appId, Properties properties, App app, ScpClo initScpClo)
            throws Exception {
        LoginResponse loginResponse = new LoginResponse();
        loginResponse.setScpClo(initScpClo);
        TokenManager tokenManager = new TokenManager();
        String sessionId = tokenManager.createSessionId();
        Map<String, String> claims = new HashMap<>();
        claims.put(Claims.SESSION_ID.name(), sessionId);
        claims.put(Claims.USERNAME.name(), applicationUser);
        claims.put(Claims.APP.name(), appId);
        claims.put(Claims.PROPERTIES.name(), ObjectMapperWrapper.getWriter().writeValueAsString(properties));
        claims.put(Claims.TOKEN_TYPE.name(), TokenTypes.ACCESS_TOKEN.name());
        // The same claims map is reused with only TOKEN_TYPE changed, so both tokens share session
        // id, user, app and properties.
        String accessToken = tokenManager.sign(claims);
        claims.put(Claims.TOKEN_TYPE.name(), TokenTypes.REFRESH_TOKEN.name());
        String refreshToken = tokenManager.sign(claims);

        //Load the app's scpClo; it is used when the custom login has not provided one
        ScpClo scpClo = ScpCloInterpreter.loadScpClo(app, applicationUser);

        //Append " (*develop)" to *IU_DES if app is in develop
        if (app.getDevelop()) {
            // The suffix is applied to the freshly loaded scpClo, e.g. "Prod" becomes "Prod
            // (*develop)". It reaches the response only when initScpClo was null.
            Optional<ScpCloVariable> uiDes = scpClo.getSetup().getVariables().stream().filter(v -> v.getCod().equalsIgnoreCase(SCPCLO_ENV_NAME)).findFirst();
            uiDes.ifPresent(scpCloVariable -> scpCloVariable.setValue(scpCloVariable.getValue() + " (*develop)"));
        }

        loginResponse.setAccessToken(accessToken);
        loginResponse.setRefreshToken(refreshToken);
        loginResponse.setSessionId(sessionId);
        // A scpClo from the custom login takes precedence over the loaded one.
        if (loginResponse.getScpClo() == null) {
            loginResponse.setScpClo(scpClo);
        }
        // These four variables are appended on every login. DATA_TESTAPP is "1" for develop apps
        // and "0" otherwise.
        loginResponse.getScpClo().getSetup().getVariables().add(ScpCloVariable.builder().t("UP").cod("DATA_USER").txt("User").value(applicationUser));
        loginResponse.getScpClo().getSetup().getVariables().add(ScpCloVariable.builder().cod("DATA_APP").txt("Application").value(appId));
        loginResponse.getScpClo().getSetup().getVariables()
                .add(ScpCloVariable.builder().t("V2").p("SI/NO").cod("DATA_TESTAPP").txt("Test application flag").value(app.getDevelop() ? "1" : "0"));
        loginResponse.getScpClo().getSetup().getVariables().add(ScpCloVariable.builder().cod("IMG.STD").value("CDN-V1").txt("Default image path"));

        Map<String, String> map = new HashMap<>();
        // stringPropertyNames also includes defaults but only entries whose key and value are
        // strings, so other entries are left out of the map.
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        loginResponse.setProperties(map);

        Map<String, String> variables = new HashMap<>();
        // Variables are flattened by code. A later entry with the same code overwrites an earlier
        // one, so the appended DATA_ entries replace any same-coded ones from scpClo.
        loginResponse.getScpClo().getSetup().getVariables().forEach(e -> variables.put(e.getCod(), e.getValue()));
        // The variables are stored under the session's user key with a lifetime equal to the
        // access token duration in seconds.
        new SessionDAO(DeferredLoginService.sessionUser(loginResponse.getSessionId(), appId)).saveVariables(variables, (int) KokosAuthConfiguration.getInstance().getAccessTokenDuration().toSeconds());

        return loginResponse;
    }

}
