package Telbetix.smeui.uiflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The running flows, each with a manager that can stop it. */
public class UIFlowService {

	/** Runs one flow. */
	public static class FlowManager {
		/**
		 * volatile, so a stop set by another thread is seen by the flow's thread.
		 */
		private volatile boolean iStopped;

		public void stopFlow() {
			iStopped = true;
		}

		public boolean isStopped() {
			return iStopped;
		}
	}

	private static final Map<String, FlowManager> MANAGERS = new ConcurrentHashMap<String, FlowManager>();

	public static FlowManager getManager(String aFlowID) {
		// Every caller for one flow id gets the same manager.
		return MANAGERS.computeIfAbsent(aFlowID, k -> new FlowManager());
	}
}
