package com.telbetix.jardis.jariko.endpoint;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.endpoint.JardisServer;
import com.telbetix.jardis.jariko.commons.JarikoLanguageConfig;
import com.telbetix.jardis.jariko.dap.handler.JarikoDapHandler;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.dap.model.AttachableProgram;
import com.telbetix.jardis.jariko.lsp.handler.JarikoLspHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Jardis for RPG: a server whose connections are served by the Jariko LSP and DAP handlers, and
 * the way the host program runs its programs so that an attached debug session can debug them.
 */
public class Jardis {
    private final JardisServer jardisServer;

    /**
     * @param contextSupplier  builds, for a session, the context its programs run in
     * @param localWorkspace   the server-side workspace folder, or null to work on the client's folders
     * @param configCustomizer changes the RPG settings before the server starts
     */
    public Jardis(JardisServer jardisServer, Function<JardisSession, JarikoDebugeeContext> contextSupplier, String localWorkspace,
                  Consumer<JarikoLanguageConfig> configCustomizer) {
        this.jardisServer = jardisServer;
        JarikoLanguageConfig languageConfig = new JarikoLanguageConfig(contextSupplier, localWorkspace);
        // The customizer runs before the config is stored in the settings and before the server
        // starts.
        configCustomizer.accept(languageConfig);
        // A copy, so existing settings are kept. A null map becomes an empty one.
        Map<String, Object> settings = jardisServer.getConfiguration().getSettings() == null
                ? new HashMap<>() : new HashMap<>(jardisServer.getConfiguration().getSettings());
        // This replaces any value already under the key.
        settings.put(JarikoLanguageConfig.SETTINGS_KEY, languageConfig);
        jardisServer.getConfiguration().setSettings(settings);
        // Classes are registered, not instances.
        jardisServer.getConfiguration().setLspHandler(JarikoLspHandler.class);
        jardisServer.getConfiguration().setDapHandler(JarikoDapHandler.class);
    }

    public JardisServer getJardisServer() {
        return jardisServer;
    }

    public void start() {
        jardisServer.start();
    }

    public void shutdown() {
        jardisServer.shutdown();
    }

    /**
     * Runs the program: under the debug session attached to it when there is one (returning when
     * the debugged run ends), otherwise right away on the calling thread.
     */
    public void debuggable(String programName, Function<JardisSession, JarikoDebugeeContext> contextSupplier) {
        // A false result means no attached session took the program.
        if (!jardisServer.dispatchConsumableMessage(new AttachableProgram(programName, contextSupplier))) {
            // The fallback context gets a new session tied to no client, and runs to completion
            // here.
            JarikoDebugeeContext context = contextSupplier.apply(new JardisSession());
            context.execute(context.createCommandLineProgram(programName));
        }
    }
}
