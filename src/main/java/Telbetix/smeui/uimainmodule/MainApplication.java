package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smeui.uiserverside.LoocupServerDispatcherException;

/** How the engine runs: the mode flags read across the engine, and the nodes it may forward to. */
public class MainApplication {

	public static boolean DEBUG = false;
	/** Runs as a server (the ME sets it). */
	public static boolean SERVER = false;
	/** Runs as a client of a server node. */
	public static boolean CLIENT = false;
	public static boolean STANDALONE = false;
	/** Runs inside the maker's own environment (not here). */
	public static boolean IS_TELBETIX_ENV = false;
	/**
	 * Fixed once, when the class loads.
	 */
	public static final boolean IS_OS_LINUX = SystemUtils.IS_OS_LINUX;
	public static String ENCODING = "UTF-8";
	/** The tray icon of the desktop program; none here. */
	public static TrayIcon TRAY_ICON = null;
	/**
	 * Written only through setWEBAPP and read only by isMessagesDisabled.
	 */
	private static boolean WEBAPP = false;

	/** A tray icon that shows that messages are waiting; setting it waits for the tray. */
	public interface TrayIcon {
		void setMessageExist(boolean aExist) throws InterruptedException;
	}

	/** A client node: hands a FUN to its server. */
	public interface LoocupClient {
		String requestXML(UIFunInputStructure aFun);
	}

	/** A server node: hands a FUN to the named client node. */
	public interface LoocupServer {
		String requestXmlToNode(String aClient, UIFunInputStructure aFun);
	}

	/** Sends a FUN to the server of a "SERVER." client. */
	public interface ServerDispatcher {
		/**
		 * aTimeoutSeconds is in seconds; failures come as LoocupServerDispatcherException.
		 */
		String sendCommand(UIFunInputStructure aFun, int aTimeoutSeconds) throws LoocupServerDispatcherException;
	}

	/**
	 * Returned as they are by the getters below; null until assigned.
	 */
	private static LoocupClient iClient;
	private static LoocupServer iServer;
	private static ServerDispatcher iDispatcher;

	public static void setWEBAPP(boolean aWebApp) {
		WEBAPP = aWebApp;
	}

	/** No message dialogs in a web application or a server. */
	public static boolean isMessagesDisabled() {
		// True in a web application or a server; the client and standalone flags play no part.
		return WEBAPP || SERVER;
	}

	public static LoocupClient getLoocupClient() {
		return iClient;
	}

	public static LoocupServer getLoocupServer() {
		return iServer;
	}

	public static ServerDispatcher getServerDispatcher() {
		return iDispatcher;
	}
}
