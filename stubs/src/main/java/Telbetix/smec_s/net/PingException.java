/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smec_s.net;

/** Stand-in (stubs/): the IBM i host did not answer on a session's queue. */
public class PingException extends Exception {

	private final String iSessionID;
	private final String iQueueName;

	public PingException(NetCommunicationException aCause, String aSessionID, String aQueueName) {
		super(aCause);
		iSessionID = aSessionID;
		iQueueName = aQueueName;
	}

	public String getSessionID() {
		return iSessionID;
	}
}
