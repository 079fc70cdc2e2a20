/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.djava.cfweb;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommand.UISaveInfo;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Stand-in (stubs/) for the setup store on the IBM i host (read, save, delete setups and forms),
 * which can't be had here: every read gives no document, as when the host has nothing.
 */
public class CfWebComunication {

	private boolean iNoMessageControl;

	public CfWebComunication(String aClientSessionID, String aServerSessionID, String aService) {
	}

	public void setNoMessageControl(boolean aValue) {
		iNoMessageControl = aValue;
	}

	private static Document none(String aAction) {
		LogManager.logSYSOUT("Archivio setup " + aAction + " non disponibile: nessun host IBM i");
		return null;
	}

	public Document readFromAs400(String aAction, Oggetto aForm, Oggetto aCfg, String aXml) {
		return none(aAction);
	}

	public Document readFromAs400(String aAction, Oggetto aForm, UISaveInfo aSaveInfo, String aXml) {
		return none(aAction);
	}

	public Document readFromAs400(String aAction, UIFunInputStructure aFun, String aXml, String aExtra) {
		return none(aAction);
	}

	public Document readConfig(String aAction, Oggetto aForm, Oggetto aCfg, Oggetto aUser, Oggetto aContext, Oggetto aScript) {
		return none(aAction);
	}
}
