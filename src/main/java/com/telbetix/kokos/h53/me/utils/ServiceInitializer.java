/*
 * Prepares the UI runtime after configuration is loaded. It flags the application as a web server,
 * sets number separators, opens a dummy U8 session rooted at the service home, loads encodings and
 * passes PROVIDER_PATHS to the resource utility. init is synchronized, so concurrent calls run
 * these steps one after another.
 */
package com.telbetix.kokos.h53.me.utils;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.NumberUtils;
import Telbetix.smec_s.utility.log.LogUtility;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;

import com.telbetix.kokos.h53.me.model.ServiceConfig;

import java.io.File;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceInitializer {

    protected static final Logger LOGGER = LoggerFactory.getLogger(ServiceInitializer.class);

    public static synchronized void init() throws Exception {
        MainApplication.setWEBAPP(true);
        MainApplication.SERVER = true;
        initNumberUtils();
        // The dummy session and its open transaction exist before encodings are loaded. The
        // transaction stays open after init returns.
        initDummyLoocupSession();
        EncodingManager.loadEncodings();
        initVariables();
        LOGGER.info("Initialization completed");
    }

    private static void initVariables() {
        // A missing or blank variable leaves provider paths unset, and only a warning is logged.
        if (System.getenv("PROVIDER_PATHS") != null && !System.getenv("PROVIDER_PATHS").isBlank()) {
            UIResourceUtility.setProviderPaths(System.getenv("PROVIDER_PATHS"));
        } else {
          LOGGER.warn("PROVIDER_PATHS environment variable is not set. Translation of windows paths will not be possible.");
        }
    }

    private static void initDummyLoocupSession() {
        // Unlike the per-request sessions in LoocupSessionProvider, this one passes true as the
        // fifth argument.
        LoocupSession vSession = SessionManager.getInstance().createSession("dummy", "dummy", "dummy", "dummy", true, null);
        vSession.setLoocupRemoteResourceSession(false);
        SessionManager.getInstance().openTransaction(vSession.getClientSessionID());

        vSession.setLoocupEncodingCode("U8");
        vSession.setEncCodePassed(true);
        SessionManager.getInstance().setRootFolder(ServiceConfig.HOME);
    }

    // Sets the decimal and thousand separators of NumberUtils through reflection
    private static void initNumberUtils() throws NoSuchFieldException, IllegalAccessException {
        Field field = NumberUtils.class.getDeclaredField("iWindowsDecimalSerparator");
        field.setAccessible(true);
        // A null target works because the fields are static. With these values, 1.234,5 reads with
        // a comma as the decimal separator and a dot for thousands.
        field.set(null, ",");
        field = NumberUtils.class.getDeclaredField("iWindowsThousandSerparator");
        field.setAccessible(true);
        field.set(null, ".");
    }

    private static void initLog() {

        File logBasePath = new File(ServiceConfig.HOME, "logs");
        if (!logBasePath.exists()) {
            boolean success = logBasePath.mkdirs();
            if (!success) {
                throw new RuntimeException("Unable to create log directory: " +  logBasePath.getPath());
            }
        }

        LogUtility.setLogBasePath(logBasePath.getPath());

        LogManager.initAndLogStartup();
        LogManager.LEVEL logLevel = LogManager.LEVEL.INFO;
        LogManager.initGlobalLog(null, logLevel);
        LogManager.setIntialized(true);
    }

}
