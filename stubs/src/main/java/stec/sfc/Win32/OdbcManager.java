/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package stec.sfc.Win32;

import java.util.Enumeration;

/**
 * Stand-in (stubs/) for the Windows ODBC wrapper that lists the user's data sources: there is no
 * Windows ODBC here, so the listing fails with Win32Exception, which its caller handles.
 */
public class OdbcManager {

	public static Enumeration getUserDataSources() throws Win32Exception {
		throw new Win32Exception("ODBC di Windows non disponibile");
	}
}
