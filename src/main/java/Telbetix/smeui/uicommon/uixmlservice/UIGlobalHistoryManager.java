/*
 * Keeps one shared history of received XML answers, newest first, holding each with the text of
 * its function and dropping the oldest beyond 50.
 */
package Telbetix.smeui.uicommon.uixmlservice;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.util.ArrayDeque;
import java.util.Deque;

/** The history of the answers received, the newest first, kept to the last 50. */
public class UIGlobalHistoryManager {

	/** One history. */
	public static class HistoryManager {
		private static final int SIZE = 50;
		private final Deque<String[]> iEntries = new ArrayDeque<String[]>();

		public synchronized void addXML(UIFunInputStructure aFun, String aXml) {
			iEntries.addFirst(new String[] {aFun == null ? "" : aFun.toString(), aXml});
			// Trimming after each addFirst drops from the tail, so the 51st entry pushes out the
			// oldest.
			while (iEntries.size() > SIZE) {
				iEntries.removeLast();
			}
		}

		public synchronized String getLastXml() {
			// Null when nothing was added yet.
			return iEntries.isEmpty() ? null : iEntries.getFirst()[1];
		}
	}

	private static final UIGlobalHistoryManager INSTANCE = new UIGlobalHistoryManager();
	private final HistoryManager iHistoryManager = new HistoryManager();

	public static UIGlobalHistoryManager getInstance() {
		return INSTANCE;
	}

	public HistoryManager getHistoryManager() {
		return iHistoryManager;
	}
}
