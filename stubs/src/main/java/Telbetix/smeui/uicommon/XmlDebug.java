/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uicommon;

import Telbetix.smec_s.utility.LogManager;

/** Stand-in (stubs/) for the Swing XML debug viewer: the XML goes to the log. */
public class XmlDebug {

	public void showXml(String aXml) {
		LogManager.logSYSOUT(aXml);
	}
}
