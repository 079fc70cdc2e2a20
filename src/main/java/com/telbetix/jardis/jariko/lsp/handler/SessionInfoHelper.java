/*
 * Builds a text summary of a language session for the user, taking each value from the shared
 * helpers, the version utilities and the debuggee context.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.jariko.commons.JarikoUtils;

/**
 * Describes a language session for the user.
 */
public class SessionInfoHelper {

    /**
     * The text has one labelled line per value, joined with \n and with no trailing newline;
     * because the values are concatenated, a null value prints as "null".
     */
    public static String showSessionInfo(JarikoLspHandlerHelpers helpers) {
        return "Session: " + helpers.getJardisSession()
                + "\nHost: " + helpers.getOnStartLspSessionResult().getData()
                + "\nJardis: " + JardisUtils.getJardisVersionMetadatas()
                + "\nJariko: " + JarikoUtils.getJarikoVersion().getVersion()
                + "\nProgram finders: " + JarikoLspHandler.getJarikoDebugeeContext(helpers.getContext()).getProgramFinders()
                + "\nBackground indexing: " + helpers.getJarikoLinter().isBackgroundIndexing();
    }
}
