package Telbetix.smeui.uimainmodule.session;

import Telbetix.smec_s.utility.filesystemcache.Node;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** A session of the engine: who works, where, and what the session keeps (caches, image folders, stats). */
public class LoocupSession {

	private final String iClientSessionID;
	private final String iSystem;
	private final String iUser;
	private final String iEnvironment;
	private final boolean iDefaultConnection;
	private final String iDevice;
	private boolean iRemoteResourceSession;
	private String iEncodingCode;
	private boolean iEncCodePassed;
	private int iDecMethod;
	private final Map<String, Object> iObjectHashCache = new HashMap<String, Object>();
	private final String[] iImageDirsList = new String[3];
	private Node<File> iDefaultImagePathIdx;
	private long iFunCount;
	private long iFunMillis;

	public LoocupSession(String aClientSessionID, String aSystem, String aUser, String aEnvironment, boolean aDefault, String aDevice) {
		iClientSessionID = aClientSessionID;
		iSystem = aSystem;
		iUser = aUser;
		iEnvironment = aEnvironment;
		iDefaultConnection = aDefault;
		iDevice = aDevice;
	}

	public String getClientSessionID() {
		return iClientSessionID;
	}

	/** The session on the host side: the same id, as the engine runs without a separate host. */
	public String getServerSessionID() {
		return iClientSessionID;
	}

	public String getSystem() {
		return iSystem;
	}

	public String getUser() {
		return iUser;
	}

	public String getEnvironment() {
		return iEnvironment;
	}

	public boolean isDefaultConnection() {
		return iDefaultConnection;
	}

	public String getDevice() {
		return iDevice;
	}

	public boolean isDeviceCheckEnbled() {
		return !iDefaultConnection && iDevice != null;
	}

	/** Seconds to wait for an answer. */
	public int getTimeout() {
		return 60;
	}

	public void setLoocupRemoteResourceSession(boolean aRemote) {
		iRemoteResourceSession = aRemote;
	}

	public void setLoocupEncodingCode(String aCode) {
		iEncodingCode = aCode;
	}

	public void setEncCodePassed(boolean aPassed) {
		iEncCodePassed = aPassed;
	}

	public int getDecMethod() {
		return iDecMethod;
	}

	public void setDecMethod(int aDecMethod) {
		iDecMethod = aDecMethod;
	}

	public Map<String, Object> getObjectHashCache() {
		return iObjectHashCache;
	}

	public String[] getImageDirsList() {
		return iImageDirsList;
	}

	public Node<File> getDefaultImagePathIdx() {
		return iDefaultImagePathIdx;
	}

	public void setDefaultImagePathIdx(Node<File> aIdx) {
		iDefaultImagePathIdx = aIdx;
	}

	/** The standard image folder: IMG.STD under the root folder. */
	public String getDefaultImagePath() {
		return new File(SessionManager.getInstance().getRootFolder(), "IMG.STD").getPath();
	}

	/** True when the images come from the standard folder only (no IMG.00x folder is set). */
	public boolean isDefaultImages() {
		return iImageDirsList[0] == null && iImageDirsList[1] == null && iImageDirsList[2] == null;
	}

	/** Counts a FUN run by the session and its time. */
	public synchronized void addFunExecTime(UIFunInputStructure aFun, long aMillis, int aSize) {
		iFunCount++;
		iFunMillis += aMillis;
	}

	public void guiActionRequested(String aFun) {
		Telbetix.smec_s.utility.LogManager.logSYSOUT("Evento grafico senza finestra: " + aFun);
	}

	/** A GUI event asked for inside the session: the session has no window, so the event is logged. */
	public void guiActionRequested(Telbetix.smeui.uimainmodule.events.GenericGuiEvent aEvent) {
		Telbetix.smec_s.utility.LogManager.logSYSOUT("Evento grafico senza finestra: " + aEvent.getFunInputStructure());
	}
}
