package com.telbetix.kokos.sdk.log;

import org.slf4j.MDC;

public class LoggerManager {

    /* MDC Context Paramaters */
    private static final String MDC_APPLICATION_ID = "applicationId";
    private static final String MDC_SESSION_ID = "sessionId";
    static final String MDC_APP = "app";
    private static final String MDC_USER = "user";
    private static final String MDC_FUN = "fun";

    private static String applicationId = "";

    /**
     * Initializes the LoggerManager
     * @param applicationId the application name
     */
    public static void init (String applicationId) {
        // The value is stored statically and shared by every thread; calls to setMDCArgument
        // before init put an empty string under applicationId.
        LoggerManager.applicationId = applicationId;
    }

    /**
     * Sets MDC arguments
     * @param sessionId the session to be set in MDC
     * @param app the app to be set in MDC
     * @param user the user to be set in MDC
     * @param fun the fun to be set in MDC
     */
    public static void setMDCArgument (String sessionId, String app, String user, String fun) {
        // MDC is per thread, so these keys are set only for the calling thread and stay until they
        // are overwritten or removed.
        MDC.put(MDC_APPLICATION_ID, applicationId);
        MDC.put(MDC_SESSION_ID, sessionId);
        MDC.put(MDC_APP, app);
        MDC.put(MDC_USER, user);
        MDC.put(MDC_FUN, fun);
    }

    /**
     * The key LoggerFilter reads the environment under: the app took the environment's place, so it is the app's key.
     */
    static final String MDC_ENVIRONMENT = MDC_APP;

}
