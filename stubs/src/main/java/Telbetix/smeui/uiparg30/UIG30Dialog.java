/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uiparg30;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uisetup.UIDialogSetupEngine;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import org.dom4j.Document;

/**
 * Stand-in (stubs/) for the Swing setup editor (G30), which no job here can show: it closes as
 * cancelled (exit 0) and gives back the setup it was opened on, unchanged.
 */
public class UIG30Dialog {

	private final Document iCfg;

	public UIG30Dialog(Frame aParent, Document aForm, Document aCfg, int aType, int aRespType, Dimension aSize, UIDialogSetupEngine aEngine) {
		this(aParent, aForm, aCfg, aType, aRespType, aSize, null, null, aEngine);
	}

	public UIG30Dialog(Dialog aParent, Document aForm, Document aCfg, int aType, int aRespType, Dimension aSize, UIDialogSetupEngine aEngine) {
		this(null, aForm, aCfg, aType, aRespType, aSize, null, null, aEngine);
	}

	public UIG30Dialog(Frame aParent, Document aForm, Document aCfg, int aType, int aRespType, Dimension aSize, Object aExtra1, Object aExtra2,
			UIDialogSetupEngine aEngine) {
		iCfg = aCfg;
		LogManager.logSYSOUT("Editor setup senza finestra: annullato");
	}

	public String getResult() {
		return iCfg == null ? null : iCfg.asXML();
	}

	public int getExitMode() {
		return 0;
	}

	public void dispose() {
	}
}
