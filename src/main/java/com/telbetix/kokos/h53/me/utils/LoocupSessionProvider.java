/*
 * Sets up a Loocup session and UI variables from an execution context and tears them down in
 * close, so instances suit try-with-resources. The constructor creates a session for the user's
 * username and app, opens its transaction, sets U8 encoding and the home root folder, then
 * publishes the context's variables to the global UIVariableManager.
 */
package com.telbetix.kokos.h53.me.utils;

import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariable;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import com.telbetix.kokos.h53.me.model.ServiceConfig;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

public class LoocupSessionProvider implements AutoCloseable {

    private LoocupSession session;
    private final List<UIVariable> variables = new ArrayList<>();

    public LoocupSessionProvider(ExecutionContext executionContext) {
        // Locking on the class serialises construction across instances, since the session
        // manager's root folder and the variable registry are global.
        synchronized (LoocupSessionProvider.class) {
            initSession(executionContext);
            initVariables(executionContext);
        }
    }

    private void initSession(ExecutionContext executionContext) {
        setSession(SessionManager.getInstance().createSession("***", executionContext.getUser().getUsername(), "***", executionContext.getUser().getApp(), false, null));
        getSession().setLoocupRemoteResourceSession(false);
        // The transaction is opened for this session's client id. close ends the transaction
        // before closing the session.
        SessionManager.getInstance().openTransaction(getSession().getClientSessionID());

        getSession().setLoocupEncodingCode("U8");
        getSession().setEncCodePassed(true);
        SessionManager.getInstance().setRootFolder(ServiceConfig.HOME);
    }

    private void initVariables(ExecutionContext executionContext) {
        // Variables are added globally; close removes this context's ones, so later sessions don't
        // see them.
        UIVariableManager.addVar(new UIVariable("*LOOCUP_TMP_DIR", "Directory temporanea Loocup", "J1", "PATHDIR", ServiceConfig.TMP, "LOC"));
        executionContext.getVariableContext().getVariables().forEach((k, v) -> {
            // Each variable uses its key as both name and description. It is kept in the list so
            // close removes exactly these objects.
            variables.add(new UIVariable(k, k, "**", "", v, "LOC"));
            UIVariableManager.addVar(variables.getLast());
        });
    }

    @Override
    public void close() throws Exception {
        // Only the context variables are removed, so *LOOCUP_TMP_DIR stays registered.
        variables.forEach(UIVariableManager::removeVar);
        // The session and transaction are closed only when a session was set.
        if (getSession() != null) {
            SessionManager.getInstance().closeTransaction();
            SessionManager.getInstance().closeSession(getSession().getClientSessionID());
        }
    }

    public LoocupSession getSession() {
        return session;
    }

    public void setSession(LoocupSession session) {
        this.session = session;
    }
}
