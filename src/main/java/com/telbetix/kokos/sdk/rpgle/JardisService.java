/*
 * Holds one Jardis debug and language server for the whole process, created lazily from static
 * port settings and reused by every caller. For each session the server opens, a factory maps the
 * RPG language to the JASRC folder, builds an execution context from the session's user and
 * environment, and wraps a ProgramCaller as the debuggee context. setJardisConfiguration takes
 * effect only if called before the first getInstance, since later calls return the existing
 * instance unchanged.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.endpoint.JardisServer;
import com.telbetix.jardis.endpoint.JardisServerConfiguration;
import com.telbetix.jardis.jariko.commons.JardisCallbackHandlers;
import com.telbetix.jardis.jariko.commons.OnStartDapSessionResult;
import com.telbetix.jardis.jariko.commons.OnStartLspSessionResult;
import com.telbetix.jardis.jariko.endpoint.Jardis;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class JardisService {

    /**
     * Defaults that are used unless setJardisConfiguration replaces them before the server is
     * built.
     */
    private static int port = 9091;
    private static int shutdownPort = 9092;
    private static String shutdownPassword = "";

    /**
     * Set once by getInstance and never cleared, not even by shutdown.
     */
    private static Jardis jardis;

    /**
     * Only RPG is mapped, to the JASRC folder; any other language id throws
     * IllegalArgumentException.
     */
    static final Function<JardisConsts.LanguageId, String> PATH_BY_LANGUAGE_ID = languageId -> {
        if (languageId == JardisConsts.LanguageId.RPG) {
            return "JASRC";
        }
        throw new IllegalArgumentException(languageId + " not supported yet");
    };

    /**
     * The handlers argument is used only by the call that creates the server; on later calls it is
     * ignored and the existing instance is returned.
     */
    public static Jardis getInstance(JardisCallbackHandlers jardisCallbackHandlers) throws Exception {
        if (jardis == null) {
            JardisServerConfiguration jardisServerConfiguration = new JardisServerConfiguration();
            jardisServerConfiguration.setPort(port);
            jardisServerConfiguration.setShutdownPort(shutdownPort);
            jardisServerConfiguration.setShutdownPassword(shutdownPassword);
            JardisServer jardisServer = new JardisServer(jardisServerConfiguration);
            jardis = new Jardis(
                    jardisServer,
                    jardisSession -> {
                        jardisSession.setPathByLanguageId(PATH_BY_LANGUAGE_ID);
                        ExecutionContext context = createDefaultExecutionContext(jardisSession);
                        return JarikoCaller.createJarikoDebugeeContext(new ProgramCaller(
                                new Fun(),
                                context, System.out, null, TelbetixDataStructurePrinterManager.createPrinter(false)
                        ));
                    },
                    null, config -> {
                // A null argument skips setting handlers on the configuration.
                if (jardisCallbackHandlers != null) {
                    config.setJardisCallbackHandlers(jardisCallbackHandlers);
                }
            });
        }
        return jardis;
    }

    private static ExecutionContext createDefaultExecutionContext(JardisSession jardisSession) {
        KokosUser kokosUser = new KokosUser();
        kokosUser.setUsername(jardisSession.getUser());
        // A blank env is stored on the user as a null app key.
        kokosUser.setApp(jardisSession.getEnv().isBlank() ? null : jardisSession.getEnv());
        // The session's env must name an app known to MicroExecutorBaseConfiguration; otherwise
        // requireNonNull throws with a message asking the user to change the env setting and
        // restart.
        App env = Objects.requireNonNull(MicroExecutorBaseConfiguration.getInstance().getApps().get(jardisSession.getEnv()),
                "Environment: " + jardisSession.getEnv() + " does not exist, change Jardis: Env property in in your vscode jardis configuration settings and restart vscode");
        ExecutionContext context = new ExecutionContext();
        context.setUser(kokosUser);
        context.setApp(env);
        return context;
    }

    /**
     * Default handlers, used by the no-argument getInstance.
     */
    private static JardisCallbackHandlers createDefaultJardisCallbackHandlers() {
        JardisCallbackHandlers jardisCallbackHandlers = new JardisCallbackHandlers();
        jardisCallbackHandlers.onStartDapSession(
                jardisSession -> new OnStartDapSessionResult()
        );
        // Returns the micro executor id and the set of configured environment names as session
        // data, with an empty string as the first argument; any exception is rethrown as
        // unchecked.
        jardisCallbackHandlers.onStartLspSession(
                jardisSession -> {
                    try {
                        Map<String, Object> data = new HashMap<>();
                        data.put("microExecutorId", MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId());
                        data.put("environments", MicroExecutorBaseConfiguration.getInstance().getApps().keySet());
                        return new OnStartLspSessionResult(
                                "",
                                data);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        return jardisCallbackHandlers;
    }

    public static Jardis getInstance() throws Exception {
        return getInstance(createDefaultJardisCallbackHandlers());
    }

    public static void shutdown() {
        if (jardis != null) {
            jardis.shutdown();
        }
    }

    /**
     * Stays true after shutdown, because shutdown does not reset the instance.
     */
    public static boolean isJardisCreated() {
        return jardis != null;
    }

    public static void setJardisConfiguration(int port, int shutdownPort, String shutdownPassword) {
        JardisService.port = port;
        JardisService.shutdownPort = shutdownPort;
        JardisService.shutdownPassword = shutdownPassword;
    }
}
