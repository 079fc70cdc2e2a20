/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uicommon;

/** Stand-in (stubs/): one answer read from an IBM i data queue, with its sequence number. */
public class UIXmlQueueRead {

	private final String iXml;
	private final String iSeqNum;

	public UIXmlQueueRead(String aXml, String aSeqNum) {
		iXml = aXml;
		iSeqNum = aSeqNum;
	}

	public String getXml() {
		return iXml;
	}

	public String getSeqNum() {
		return iSeqNum;
	}
}
