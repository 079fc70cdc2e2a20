/*
 * Ends a user's session: sets the logging context, lets the app's custom auth manager run its own
 * logout when it is enabled, and then clears the stored session data.
 */
package com.telbetix.kokos.auth;

import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.KokosUser;

public class LogoutService {

    public void logout(KokosUser user, App env) throws Exception {
        LoggerManager.setMDCArgument(user.getSessionId(), user.getApp(), user.getUsername(), "");
        if (env.getAuthentication().getCustomAuthentication() != null && env.getAuthentication().getCustomAuthentication().isEnabled()) {
            new CustomAuthManager().logout(user, env);
        }
        // This runs after the custom logout, so an exception there leaves the session data in
        // place.
        new SessionDAO(user).clear();
    }


}
