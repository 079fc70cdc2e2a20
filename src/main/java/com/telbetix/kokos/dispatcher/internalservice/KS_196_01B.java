package com.telbetix.kokos.dispatcher.internalservice;

import com.telbetix.kokos.auth.TelbetixAuthManager;
import com.telbetix.kokos.auth.model.Claims;
import com.telbetix.kokos.auth.model.TokenTypes;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Issues an API key for the calling user, carrying session, app, device and, when custom
 * authentication is on, the CCSID.
 */
public class KS_196_01B extends KokosService {

  /**
   * Handles the "CRT.API" service method. Creates or updates an API key for the current user.
   *
   * @param fun The Fun object containing request parameters.
   * @param context The execution context of the current request; contains authenticated user
   *     claims.
   * @throws Exception If an error occurs during API key creation.
   */
  @ServiceMethod(value = "CRT.API")
  public void createApiKey(Fun fun, ExecutionContext context) throws Exception {
    // Build claims from the authenticated user in the context.
    Map<String, String> claims = new HashMap<>();

    claims.put(Claims.SESSION_ID.name(), context.getUser().getSessionId());
    claims.put(Claims.APP.name(), context.getUser().getApp());
    claims.put(Claims.DEVICE.name(), context.getUser().getDevice());
    // Marks the token as an API key so it can be told apart from other token types issued for the
    // same session.
    claims.put(Claims.TOKEN_TYPE.name(), TokenTypes.API_KEY.name());

    // Retrieve CCSID from the custom authentication service params
    Properties properties = new Properties();
    App env = context.getApp();
    // All three checks are needed: authentication, its custom part, or the enabled flag may each
    // be absent or off, and then no PROPERTIES claim is added.
    if (env.getAuthentication() != null
        && env.getAuthentication().getCustomAuthentication() != null
        && env.getAuthentication().getCustomAuthentication().isEnabled()) {
      var serviceParams =
          RegexManager.parseKeyValueBetweenBrackets(
              env.getAuthentication().getCustomAuthentication().getServiceParams());
      // Properties extends Hashtable, which rejects null values, so the CCSID is only put when
      // serviceParams has a CCSID entry.
      var ccsid = serviceParams.get("CCSID");
      if (ccsid != null) {
        properties.put("AS400_CCSID", ccsid);
      }
      claims.put(
          Claims.PROPERTIES.name(), ObjectMapperWrapper.getWriter().writeValueAsString(properties));
    }

    // Create or update the API key.
    String apiKey = new TelbetixAuthManager().createOrUpdateApiKey(context.getUser().getUsername(), 
    																																	claims, null);
    // The key is both node key and displayed value, so the caller reads it straight from the node.
    writeDataNode(TelbetixDataNodeBuilder.builder().obj("", "", apiKey).value(apiKey).build(), 
    																																											false);
  }
}
