/*
 * Runs a custom authentication service for login, Google OAuth2 login and logout by filling a
 * command template with the configured service name, the user's details and the configured service
 * parameters. Each command is dispatched in-process, and its output is read back as a data tree,
 * or as feedback for logout. Every flow takes the same steps in order: format the parameters,
 * build the execution context, format the command, execute it, then reject any ERROR message. Only
 * after that check passes do the login flows copy the tree's children into properties and its
 * variables into an ScpClo setup.
 */
package com.telbetix.kokos.auth;

import com.telbetix.kokos.auth.model.CustomLoginResponse;
import com.telbetix.kokos.auth.model.CustomOauthLoginResponse;
import com.telbetix.kokos.auth.model.TelbetixLogin;
import com.telbetix.kokos.scpclo.ScpCloVariableBuilder;
import com.telbetix.kokos.scpclo.model.ScpClo;
import com.telbetix.kokos.scpclo.model.ScpCloSetup;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;

public class CustomAuthManager {

    /**
     * The login template takes, in order, the service name, the user id, the password and the
     * formatted service parameters. The logout template takes the service name, the username and
     * the parameters. The OAuth2 template takes the service name, the e-mail and the parameters,
     * with its second part fixed.
     */
    private static final String LOGIN_FUN = "F(TRE;%s;*LOGIN) 1(UP;;%s) 2(;;%s) INPUT(%s)";
    private static final String LOGOUT_FUN = "F(FBK;%s;*LOGOUT) 1(UP;;%s) INPUT(%s)";
    private static final String LOGIN_OAUTH2_GOOGLE_FUN = "F(TRE;%s;*LOGIN_OAUTH2) 1(UP;;%s) 2(;;GOO) INPUT(%s)";


    /**
     * Implements the login scenario with Custom Authentication.
     * Executes the authentication Custom flow
     *
     * @param loginDto base login payload
     * @param env      environment to be attested
     * @return login response containing user properties and scp variables
     * @throws Exception
     */
    public CustomLoginResponse login(TelbetixLogin loginDto, App env) throws Exception {

        CustomLoginResponse result = new CustomLoginResponse();
        KokosUser user = createUserFromLoginDto(loginDto);
        // When the authentication is keyed by environment, the app id is the user's environment,
        // copied from the login's env key; otherwise it is the user's app.
        String appId = env.getAuthentication().isEnvKey() ? user.getEnvironment() : user.getApp();
        String serviceParams = formatServiceParams(getServiceParams(env), appId);
        ExecutionContext executionContext = createExecutionContext(env, user, loginDto.getLocale());

        // The service call has no escape: a user id, password or app id whose brackets do not pair
        // up would end its part early or run into the next one, so it is refused.
        for (String value : new String[] {loginDto.getUserId(), loginDto.getPassword(), appId}) {
            // A null value skips this check and reaches String.format, which writes it as the text
            // "null".
            if (value != null && !RegexManager.hasBalancedBrackets(value)) {
                throw new Exception("User id, password or app id with unpaired brackets");
            }
        }
        String fun = String.format(LOGIN_FUN,
                getServiceName(env),
                loginDto.getUserId(),
                loginDto.getPassword(),
                serviceParams);

        // Messages are checked before any result is built, so an ERROR from the service aborts the
        // login with nothing returned.
        TelbetixDataTree tree = executeServiceCall(fun, executionContext, TelbetixDataTree.class);
        validateMessages(tree.getMessages());
        result.setProperties(buildPropertiesFromTree(tree));
        result.setVariables(buildVariablesFromTree(tree));

        return result;
    }


    /**
     * Implements the OAuth2 scenario.
     * Executes the custom login service for a user identified by the Google e-mail address
     *
     * @param env environment to be attested
     * @param app destination app to execute the custom authentication service
     * @param email  User email address
     * @return login response containing user properties and scp variables
     * @throws Exception
     */
    public CustomOauthLoginResponse loginOAuth2Google(App env, String email, String locale, String app, KokosUser kokosUser) throws Exception {

        // Try-with-resources closes the span even when the service call or the message check
        // throws.
        try (TelbetixSpan executionSpan = new TelbetixSpan()) {
            executionSpan.startSpan("Executing OAuth2 Google custom login");
            CustomOauthLoginResponse result = new CustomOauthLoginResponse();
            ExecutionContext executionContext = createExecutionContext(env, kokosUser, locale);
            // The parameters are filled from the caller's app argument rather than being chosen by
            // the env-key rule used in login and logout.
            String serviceParams = formatServiceParams(getServiceParams(env), app);

            String fun = String.format(LOGIN_OAUTH2_GOOGLE_FUN,
                    getServiceName(env),
                    email,
                    serviceParams);

            TelbetixDataTree tree = executeServiceCall(fun, executionContext, TelbetixDataTree.class);
            validateMessages(tree.getMessages());
            Properties properties = buildPropertiesFromTree(tree);
            result.setProperties(properties);
            result.setVariables(buildVariablesFromTree(tree));
            // The application user is the USER property returned by the service, or null if the
            // tree has no child with that key.
            result.setApplicationUser(properties.getProperty("USER"));

            return result;
        }
    }

    /**
     * Passing a null locale leaves the execution context's own locale in place. Only errors are
     * checked here, since feedback carries messages but no data.
     */
    public void logout(KokosUser user, App env) throws Exception {
        String appId = env.getAuthentication().isEnvKey() ? user.getEnvironment() : user.getApp();
        String serviceParams = formatServiceParams(getServiceParams(env), appId);
        ExecutionContext executionContext = createExecutionContext(env, user, null);
        String fun = String.format(LOGOUT_FUN, getServiceName(env), user.getUsername(), serviceParams);
        TelbetixFeedback fbk = executeServiceCall(fun, executionContext, TelbetixFeedback.class);
        validateMessages(fbk.getMessages());
    }

    private String getServiceName(App env){
        return env.getAuthentication().getCustomAuthentication().getServiceName();
    }

    private String getServiceParams(App env){
        return env.getAuthentication().getCustomAuthentication().getServiceParams();
    }
    /**
     * Builds a user for a login that has no session yet, so the session id is empty and the
     * environment comes from the login's env key.
     */
    private KokosUser createUserFromLoginDto(TelbetixLogin loginDto){

        KokosUser user = new KokosUser();
        user.setUsername(loginDto.getUserId());
        user.setApp(loginDto.getApp());
        user.setDevice(loginDto.getDevice());
        user.setSessionId("");
        user.setEnvironment(loginDto.getEnvKey());
        return user;

    }

    /**
     * Each %s in the configured pattern receives the upper-cased app id, so an id of "demo" is
     * inserted as "DEMO". A null app id throws NullPointerException at toUpperCase.
     */
    private String formatServiceParams(String serviceParams, String appId){
        return String.format(serviceParams, appId.toUpperCase());
    }

    private ExecutionContext createExecutionContext(App env, KokosUser user, String locale){
        ExecutionContext executionContext = new ExecutionContext();
        executionContext.setApp(env);
        executionContext.setUser(user);
        if(locale != null){
            executionContext.setLocale(locale);
        }
        return executionContext;
    }

    /**
     * The service writes its whole response into an in-memory buffer, and those bytes are then
     * deserialized into the requested response type.
     */
    private <T> T executeServiceCall(String fun, ExecutionContext executionContext, Class<T> responseType) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new ServiceCaller().dispatch(Fun.fromString(fun), executionContext, output, false);
        return ObjectMapperWrapper.getReader().readValue(output.toByteArray(), responseType);
    }

    /**
     * The first message with ERROR gravity throws, carrying its text. Messages of any other
     * gravity, as well as a null or empty list, pass.
     */
    private void validateMessages(List<TelbetixMessage> messages) throws Exception {
        if (messages != null && !messages.isEmpty()) {
            for (TelbetixMessage msg : messages) {
                if (msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR)) {
                    throw new Exception(msg.getMessage());
                }
            }
        }
    }

    /**
     * Each child node maps its object key to its value. A later node with the same key overwrites
     * an earlier one, and a null key or value makes Properties throw.
     */
    private Properties buildPropertiesFromTree(TelbetixDataTree tree){
        Properties properties = new Properties();
        for (TelbetixDataNode node : tree.getChildren()) {
            properties.setProperty(node.getObj().getK(), node.getValue());
        }
        return properties;
    }

    /**
     * Variables keep their order as code and value pairs. A tree without variables still gets an
     * empty setup, so the result never has a null setup.
     */
    private ScpClo buildVariablesFromTree(TelbetixDataTree tree){
        ScpClo clo = new ScpClo();
        ScpCloSetup setup = new ScpCloSetup();
        if (tree.getVariables() != null) {
            for (TelbetixVariable var : tree.getVariables()) {
                setup.getVariables().add(ScpCloVariableBuilder.builder()
                        .code(var.getName())
                        .value(var.getValue()).build());
            }
        }
        clo.setSetup(setup);
        return clo;
    }
}
