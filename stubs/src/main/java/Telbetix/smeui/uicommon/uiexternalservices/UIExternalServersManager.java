/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uicommon.uiexternalservices;

/**
 * Stand-in (stubs/) for the registry of external servers a FUN may be routed to (SERVER(code)):
 * none is configured here, so a FUN for one gets the engine's "unknown server" error.
 */
public class UIExternalServersManager {

	/** An external server: whether it may be used, why not, when it last answered. */
	public static class ExternalServer {
		private long iLastEventTime;

		public boolean isServerEnabled() {
			return false;
		}

		public String getErrorMessage() {
			return "Server esterno non configurato";
		}

		public void setLastEventTime(long aTime) {
			iLastEventTime = aTime;
		}
	}

	public static boolean wasServersInitialized() {
		return true;
	}

	public static ExternalServer getServer(String aCode) {
		return null;
	}

	public static UIAbstractExternalServerWrapper getWrapperForServer(String aCode) {
		return null;
	}
}
