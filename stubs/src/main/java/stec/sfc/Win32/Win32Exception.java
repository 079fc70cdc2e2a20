/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package stec.sfc.Win32;

/** Stand-in (stubs/) for the error of the Windows wrapper. */
public class Win32Exception extends Exception {

	public Win32Exception(String aMessage) {
		super(aMessage);
	}
}
