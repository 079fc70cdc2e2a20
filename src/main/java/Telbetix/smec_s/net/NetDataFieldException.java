package Telbetix.smec_s.net;

/** A field of a host answer that is missing or can't be read. */
public class NetDataFieldException extends Exception {

	/**
	 * A checked exception, so callers must catch or declare it.
	 */
	public NetDataFieldException(String aMessage) {
		super(aMessage);
	}
}
