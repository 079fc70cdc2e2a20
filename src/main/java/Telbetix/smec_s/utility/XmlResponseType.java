package Telbetix.smec_s.utility;

/** The form in which a setup answer is asked: its code in the FUN's XMLRS() parameter. */
public class XmlResponseType {

	/** The number of a response type code; 0 (nested sections) when empty or not a number. */
	public static int decodeXmlRespType(String aCode) {
		try {
			// Surrounding spaces are dropped first, so " 3 " gives 3 and "3a" gives 0.
			return StringUtility.isEmptyString(aCode) ? 0 : Integer.parseInt(aCode.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
