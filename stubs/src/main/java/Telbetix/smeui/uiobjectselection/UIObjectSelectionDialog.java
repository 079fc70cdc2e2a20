/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uiobjectselection;

import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;

/**
 * Stand-in (stubs/) for the Swing window that lists objects to choose from: it can't be shown
 * here, so opening it fails with UIObjSelectionException, which its caller handles.
 */
public class UIObjectSelectionDialog {

	/** The table of the window. */
	public static class TablePanel {

		public UIGridXmlObject getGridXmlObject() {
			return null;
		}
	}

	public UIObjectSelectionDialog(MainGuiFrame aParent, GuiEventListener aListener, String aTipo, String aParametro, String aQuery)
			throws UIObjSelectionException {
		throw new UIObjSelectionException("Lista oggetti " + aTipo + aParametro + " senza finestra");
	}

	public TablePanel getTablePanel() {
		return null;
	}
}
