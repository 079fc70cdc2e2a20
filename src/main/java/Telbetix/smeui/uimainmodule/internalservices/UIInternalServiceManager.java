package Telbetix.smeui.uimainmodule.internalservices;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uisetup.UIDialogSetupEngine;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import org.dom4j.Document;

/**
 * The services the program answers itself: FUNs of component INT. The setup service JA_00_01 goes
 * to the setup engine; any other gets an answer with an error message.
 */
public class UIInternalServiceManager {

	/**
	 * Null-safe; the component must be INT, in any letter case.
	 */
	public static boolean isLoocupInternalService(UIFunInputStructure aFun) {
		return aFun != null && "INT".equalsIgnoreCase(aFun.getProgramma());
	}

	public static String manageInternalservice(MainGuiFrame aFrame, UIFunInputStructure aFun, String aRequestCount) {
		// Same as the four-argument form, with no XML.
		return manageInternalservice(aFrame, aFun, null, aRequestCount);
	}

	public static String manageInternalservice(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aXml, String aRequestCount) {
		// The function code is matched in any letter case.
		if ("JA_00_01".equalsIgnoreCase(aFun.getFunzione())) {
			return UIDialogSetupEngine.execAction(aFun);
		}
		// Any other function gets an empty response marked failed, with a message naming the
		// unknown function.
		Document vDoc = UIXmlUtilities.buildNullResponseAsDocument("", "", aFun);
		UIXmlUtilities.setEsito(vDoc, false);
		UIXmlUtilities.addMessage(90, "Servizio interno " + aFun.getFunzione() + " sconosciuto", vDoc);
		return vDoc.asXML();
	}
}
