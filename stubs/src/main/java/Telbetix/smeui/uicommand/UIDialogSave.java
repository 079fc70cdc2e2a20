/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uicommand;

import java.awt.Dialog;
import java.awt.Frame;

/** Stand-in (stubs/) for the Swing "save setup as" window: without it the save is cancelled (null). */
public class UIDialogSave {

	public UIDialogSave(Frame aParent, UISaveInfo aSaveInfo) {
	}

	public UIDialogSave(Dialog aParent, UISaveInfo aSaveInfo) {
	}

	public UISaveInfo getResponse() {
		return null;
	}
}
