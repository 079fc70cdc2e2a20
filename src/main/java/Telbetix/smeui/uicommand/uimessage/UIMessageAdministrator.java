package Telbetix.smeui.uicommand.uimessage;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalservices.UIInternalServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/** Collects the message groups of the answers, for the message window of the program. */
public class UIMessageAdministrator {

	/**
	 * One collector is shared by the whole program, and its methods synchronize on it.
	 */
	private static final UIMessageAdministrator INSTANCE = new UIMessageAdministrator();
	private final List<Element> iGroups = new ArrayList<Element>();

	public static UIMessageAdministrator getInstance() {
		return INSTANCE;
	}

	public synchronized void addMessagesGroup(Element aMessages) {
		if (aMessages != null) {
			// A copy is stored, so later changes to aMessages do not reach the collected group. A
			// null group is ignored.
			iGroups.add(aMessages.createCopy());
		}
	}

	public synchronized List<Element> getMessagesGroups() {
		// Callers get a snapshot list. Adding to it or clearing it leaves the collector unchanged.
		return new ArrayList<Element>(iGroups);
	}

	/** The messages of the engine's own FUNs (component INT) are shown one by one, not collected. */
	public static boolean isMessageManagedInternally(UIFunInputStructure aFun) {
		return UIInternalServiceManager.isLoocupInternalService(aFun);
	}
}
