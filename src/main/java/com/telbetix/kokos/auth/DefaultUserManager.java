/*
 * Creates the initial user through TelbetixAuthManager, but only when auth configuration is
 * enabled. A UserAlreadyRegisteredException is just logged at info level, so repeated calls
 * succeed, while an EncryptionException is rethrown wrapped in a generic Exception.
 */
package com.telbetix.kokos.auth;

import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.exception.EncryptionException;
import com.telbetix.kokos.auth.exception.UserAlreadyRegisteredException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultUserManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultUserManager.class.getName());

    public static void createFirstUser(String username, String password) throws Exception {
        try {
            if (KokosAuthConfiguration.getInstance().isEnabled()) {
                TelbetixAuthManager authManager = new TelbetixAuthManager();
                authManager.createUser(username, password);
            }
        } catch (UserAlreadyRegisteredException e) {
            LOGGER.info(e.getMessage());
        } catch (EncryptionException e) {
            throw new Exception(e);
        }
    }
}
