package com.telbetix.kokos.sdk.log;

import org.slf4j.MDC;

/**
 * Gestore del MDC locale per l'aggiunta delle informazioni di utente funzione ambiente
 */
public class LoggerManager {
	private static final String MDC_APPLICATION_ID = "applicationId";
	private static final String MDC_SESSION_ID = "sessionId";
	/**
	 * Package-visible because LoggerFilter reads the environment under this same key.
	 */
	static final String MDC_ENVIRONMENT = "environment";
	private static final String MDC_USER = "user";
	private static final String MDC_FUN = "fun";

	/**
	 * Stays empty until init is called, and that empty value goes into every MDC entry.
	 */
	private static String applicationId = "";

	public static void init(String applicationId) {
		LoggerManager.applicationId = applicationId;
	}

	/**
	 * Imposta le informazioni di MDC nel thread corrente
	 * @param sessionId id della sessione
	 * @param environment ambiente
	 * @param user username di chi esegue la funzione
	 * @param fun kokos fun chiamata
	 */
	public static void setMDCArgument(String sessionId, String environment, String user, String fun) {

		// Values go into the MDC of the calling thread only, so each worker thread has to call
		// this again.
		MDC.put(MDC_APPLICATION_ID, applicationId);
		MDC.put(MDC_SESSION_ID, sessionId);
		MDC.put(MDC_ENVIRONMENT, environment);
		MDC.put(MDC_USER, user);
		MDC.put(MDC_FUN, fun);
	}
}
