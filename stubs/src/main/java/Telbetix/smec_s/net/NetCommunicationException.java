/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smec_s.net;

/** Stand-in (stubs/): failure of the IBM i host link, which is not reachable here. */
public class NetCommunicationException extends Exception {

	public NetCommunicationException(String aMessage) {
		super(aMessage);
	}
}
