/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smec_s.net;

/**
 * Stand-in (stubs/) for the link to the IBM i host, which can't be had here: it never connects,
 * so the engine takes its other ways (connector, local answers).
 */
public class AbstractNetServer {

	private static final AbstractNetServer INSTANCE = new AbstractNetServer();

	public static AbstractNetServer getInstance() {
		return INSTANCE;
	}

	public boolean isConnected() {
		return false;
	}

	/** No host here: the connection is refused and stays closed. */
	public void connect(String aClientSessionID, String aHost, String aUser, String aPassword, String aEnv,
			String aLibraryList, String aProgram, boolean aSsl, int aPort) {
		Telbetix.smec_s.utility.LogManager.logSYSOUT("Nessun host IBM i raggiungibile: " + aHost);
	}

	/** The host session of a client session: none without a connection. */
	public String getServerSessionID(String aClientSessionID) {
		return null;
	}
}
