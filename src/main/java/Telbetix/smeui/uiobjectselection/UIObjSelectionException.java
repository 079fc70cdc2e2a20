package Telbetix.smeui.uiobjectselection;

/** The list of objects to choose from could not be had. */
public class UIObjSelectionException extends Exception {

	public UIObjSelectionException(String aMessage) {
		super(aMessage);
	}
}
