/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uisetup;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommand.UISaveInfo;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;

/**
 * Stand-in (stubs/) for the Swing setup manager window, which no job here can show: it is never
 * visible and closes as cancelled (no result, no action).
 */
public class UIDialogSetup extends java.awt.Component {

	public String iActionRequested = null;
	public Oggetto iOggCfg = null;
	public String iContext = null;
	public String iUser = null;
	public String iCfgName = null;

	public UIDialogSetup(MainGuiFrame aFrame, GuiEventListener aListener, UIDialogSetupEngine aEngine, UISaveInfo aSaveInfo, String aContextDesc,
			String aMetodo, String aXmlSetup, Oggetto aOggForm, Oggetto aOggCfg, UIFunInputStructure aFun, Oggetto aOggScript, String[] aSections) {
		LogManager.logSYSOUT("Gestione setup " + aMetodo + " senza finestra: annullata");
	}

	public String getResult() {
		return null;
	}

	public boolean isVisible() {
		return false;
	}

	public void dispose() {
	}

	public void out(String aText) {
		LogManager.logSYSOUT(aText);
	}

	public void outKey(String aText) {
		LogManager.logSYSOUT(aText);
	}
}
