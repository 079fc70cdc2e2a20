package Telbetix.smeui.uimainmodule.session;

import Telbetix.smec_s.net.PingException;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of the engine. A thread works in one transaction, the session it opened; a thread
 * with none works in the first session created (the process's own).
 */
public class SessionManager {

	private static final SessionManager INSTANCE = new SessionManager();

	private final Map<String, LoocupSession> iSessions = new ConcurrentHashMap<String, LoocupSession>();
	private final ThreadLocal<LoocupSession> iTransaction = new ThreadLocal<LoocupSession>();
	private volatile LoocupSession iDefault;
	private String iRootFolder = System.getProperty("user.dir");

	public static SessionManager getInstance() {
		return INSTANCE;
	}

	public LoocupSession createSession(String aSystem, String aUser, String aPassword, String aEnvironment, boolean aDefault, String aDevice) {
		LoocupSession vSession = new LoocupSession(UUID.randomUUID().toString().replace("-", ""), aSystem, aUser, aEnvironment, aDefault, aDevice);
		iSessions.put(vSession.getClientSessionID(), vSession);
		if (iDefault == null || aDefault) {
			iDefault = vSession;
		}
		return vSession;
	}

	public boolean isValidSession(String aSessionID) {
		return aSessionID != null && iSessions.containsKey(aSessionID);
	}

	public void openTransaction(String aSessionID) {
		iTransaction.set(iSessions.get(aSessionID));
	}

	public void closeTransaction() {
		iTransaction.remove();
	}

	/**
	 * The session of this thread's transaction, else the process's own; a program that created
	 * none (the command-line tools) works in a local session of the user running it.
	 */
	public LoocupSession getTransaction() {
		LoocupSession vSession = iTransaction.get();
		if (vSession == null && iDefault == null) {
			synchronized (this) {
				if (iDefault == null) {
					String vUser = System.getProperty("user.name");
					createSession("LOCAL", vUser, "", "LOCAL", true, null);
					TelbetixImageUtility.initImagePath();
				}
			}
		}
		return vSession != null ? vSession : iDefault;
	}

	public void closeSession(String aSessionID) {
		LoocupSession vSession = iSessions.remove(aSessionID);
		if (vSession == iDefault) {
			iDefault = null;
		}
	}

	public void disconnectAll() {
		iSessions.clear();
		iDefault = null;
	}

	public String getRootFolder() {
		return iRootFolder;
	}

	/** Sets the program's root folder and publishes the image folder under it (IMG.STD). */
	public void setRootFolder(String aRootFolder) {
		iRootFolder = aRootFolder;
		TelbetixImageUtility.initImagePath();
	}

	public void managePingException(PingException aException) {
		LogManager.error("Sessione " + aException.getSessionID() + " senza risposta", aException);
	}

	/** Ends the program with aCode. */
	public void manageSystemExit(int aCode) {
		disconnectAll();
		System.exit(aCode);
	}
}
