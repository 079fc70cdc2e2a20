package Telbetix.smeui.uiform;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

import org.dom4j.Document;
import org.dom4j.Element;

/** A document generator the GUI runs for an event. */
public interface UIGeneratorInterface {

	void run();

	void setGuiEvent(GenericGuiEvent aEvent);

	boolean isOpenProduced();

	Element manageSetup(MainGuiFrame aMainGuiFrame, Document aDocument);
}
