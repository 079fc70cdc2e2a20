package Telbetix.djava.utility;

/** XML text helpers. */
public class XmlUtility {

	/** aXml without the control characters XML 1.0 forbids (tab, new line and return stay). */
	public static String removeControlCharacters(String aXml) {
		// Null gives null. Characters above 0x1F are all kept.
		return aXml == null ? null : aXml.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
	}
}
