/*
 * Holds the two session-start callbacks, each replaced through its setter and read back through
 * its getter to be applied to the starting session. Each starts as a default that returns a fresh
 * result, so a host that sets neither still gets a non-null answer.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.jardis.core.JardisSession;

import java.util.HashMap;
import java.util.function.Function;

/**
 * The calls Jardis makes to its host program when a session starts.
 */
public class JardisCallbackHandlers {
    private Function<JardisSession, OnStartDapSessionResult> onStartDapSession = jardisSession -> new OnStartDapSessionResult();
    /**
     * The default answer has an empty message and an empty data map, so no message is shown to the
     * user.
     */
    private Function<JardisSession, OnStartLspSessionResult> onStartLspSession = jardisSession -> new OnStartLspSessionResult("", new HashMap<>());

    public void onStartDapSession(Function<JardisSession, OnStartDapSessionResult> onStartDapSession) {
        this.onStartDapSession = onStartDapSession;
    }

    public void onStartLspSession(Function<JardisSession, OnStartLspSessionResult> onStartLspSession) {
        this.onStartLspSession = onStartLspSession;
    }

    public Function<JardisSession, OnStartDapSessionResult> getOnStartDapSession() {
        return onStartDapSession;
    }

    public Function<JardisSession, OnStartLspSessionResult> getOnStartLspSession() {
        return onStartLspSession;
    }
}
