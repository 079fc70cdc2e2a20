package Telbetix.smeui.uicommon.uixmlservice;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/** Sends the request of a setup function (message AZI) through the XML service of the session. */
public class UIRequestXmlService {

	private final MainGuiFrame iFrame;
	private final UIFunInputStructure iFun;

	public UIRequestXmlService(MainGuiFrame aFrame, UIFunInputStructure aFun) {
		iFrame = aFrame;
		iFun = aFun;
	}

	public String readXml() {
		// Each call builds a new UIXmlService with the default cache settings and no explicit
		// wait. The session ids are read at call time.
		return new UIXmlService(iFrame, iFun).requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID());
	}
}
