/*
 * Returns a user's session variables as an ScpCloSetup, reading them first from the store behind
 * SessionDAO. getVariables only reads, and returns an empty setup when nothing is stored. On a
 * miss, getVariablesV3 builds the variables itself: from the session fun when the app has custom
 * authentication enabled, and from the app's ScpClo otherwise. It then adds two fixed entries and
 * saves the result for the rest of the user's session.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.scpclo.ScpCloInterpreter;
import com.telbetix.kokos.scpclo.model.ScpCloSetup;
import com.telbetix.kokos.scpclo.model.ScpCloVariable;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class SessionService {

    /**
     * This DAO is bound to the user given at construction and is used only for reading.
     */
    private final SessionDAO sessionDAO;

    /**
     * This fun runs when custom authentication is enabled, and it must return a tree with at least
     * one variable.
     */
    private static final String SESSION_FUN = "F(TRE;WE_110_04;*SESSION)";

    public SessionService(final KokosUser user) {
        this.sessionDAO = new SessionDAO(user);
    }

    public ScpCloSetup getVariables() {
        final Optional<Map<String, String>> variables = _getVariables();
        return variables.map(this::variablesToScpCloSetup)
                .orElseGet(ScpCloSetup::new);
    }

    public ScpCloSetup getVariablesV3(final ExecutionContext context) throws Exception {
        final Optional<Map<String, String>> variables = _getVariables();

        // A stored set is returned as is, so the fun or ScpClo load runs only when nothing has
        // been stored yet.
        if (variables.isPresent()) {
            return variablesToScpCloSetup(variables.get());
        }

        ScpCloSetup scpCloSetup = new ScpCloSetup();

        if (context.getApp().getAuthentication() != null &&
            context.getApp().getAuthentication().getCustomAuthentication() != null &&
            context.getApp().getAuthentication().getCustomAuthentication().isEnabled()) {
            final TelbetixDataTree tree = context.executeFun(Fun.fromString(SESSION_FUN), TelbetixDataTree.class);
            // A null or empty variable list fails the request, with the username in the message,
            // and nothing is saved.
            if (tree.getVariables() == null || tree.getVariables().isEmpty()) {
                throw new Exception("Error establishing session for " + context.getUser().getUsername());
            }
            for (final TelbetixVariable variable : tree.getVariables()) {
                ScpCloVariable var = new ScpCloVariable();
                var.cod(variable.getName());
                var.value(variable.getValue());
                scpCloSetup.getVariables().add(var);
            }
        } else {
            scpCloSetup = ScpCloInterpreter.loadScpClo(context.getApp(), context.getUser().getUsername()).getSetup();
        }

        // These two entries are added after either source. In the saved map they overwrite any
        // variable with the same code, because later puts replace earlier ones.
        scpCloSetup.getVariables().add(ScpCloVariable.builder().cod("DATA_APP").txt("Application").value(context.getUser().getApp()));
        scpCloSetup.getVariables().add(ScpCloVariable.builder().cod("IMG.STD").value("CDN-V1").txt("Default image path"));

        final Map<String, String> v = new HashMap<>();
        scpCloSetup.getVariables().forEach(e -> v.put(e.getCod(), e.getValue()));
        final SessionDAO sessionDAO = new SessionDAO(context.getUser());
        // The lifetime passed is the time left until the user's expiry, in seconds; for example,
        // expiresAt 90,000 ms after now gives 90.
        sessionDAO.saveVariables(v, (int) (context.getUser().getExpiresAt() - new Date().getTime()) / 1000);
        return scpCloSetup;
    }

    private Optional<Map<String, String>> _getVariables() {
        final Map<String, String> variables = this.sessionDAO.readVariables();

        // Null and empty both count as no stored session.
        if (variables == null || variables.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(variables);
    }

    private ScpCloSetup variablesToScpCloSetup(final Map<String, String> variables) {
        final ScpCloSetup scpCloSetup = new ScpCloSetup();

        // Variables are added in the map's iteration order.
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            ScpCloVariable var = new ScpCloVariable();
            var.setCod(entry.getKey());
            var.setValue(entry.getValue());
            scpCloSetup.getVariables().add(var);
        }

        return scpCloSetup;
    }
}
