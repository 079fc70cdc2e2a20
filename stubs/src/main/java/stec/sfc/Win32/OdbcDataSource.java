/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package stec.sfc.Win32;

/** Stand-in (stubs/) for a Windows ODBC data source: its name. */
public class OdbcDataSource {

	private final String iName;

	public OdbcDataSource(String aName) {
		iName = aName;
	}

	public String getName() {
		return iName;
	}
}
