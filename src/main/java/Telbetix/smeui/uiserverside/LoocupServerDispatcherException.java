package Telbetix.smeui.uiserverside;

/** The server dispatcher could not deliver a FUN. */
public class LoocupServerDispatcherException extends Exception {

	/**
	 * Only a message is kept; no cause is chained.
	 */
	public LoocupServerDispatcherException(String aMessage) {
		super(aMessage);
	}
}
