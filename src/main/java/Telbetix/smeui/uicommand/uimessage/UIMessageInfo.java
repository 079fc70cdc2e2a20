package Telbetix.smeui.uicommand.uimessage;

import Telbetix.smec_s.utility.LogManager;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** One message: its gravity (up to 30 information, up to 60 warning, then error), source and text. */
public class UIMessageInfo {

	private final int iGravity;
	private final Object iSource;
	private final String iText;

	public UIMessageInfo(int aGravity, Object aSource, String aText, Object aExtra) {
		iGravity = aGravity;
		iSource = aSource;
		iText = aText;
	}

	/** The message of a Messaggio element: its Gravity (0 when missing or not a number) and Testo. */
	public static UIMessageInfo fromElement(Element aMessage, Object aSource) {
		int vGravity;
		try {
			// A missing Gravity and a non-numeric one such as "x" both become 0, which maps to
			// information.
			vGravity = Integer.parseInt(aMessage.attributeValue("Gravity", "0"));
		} catch (NumberFormatException ex) {
			vGravity = 0;
		}
		return new UIMessageInfo(vGravity, aSource, aMessage.attributeValue("Testo", ""), null);
	}

	public UIMessageObject.TYPE getType() {
		// The bounds are inclusive: 30 is information, 31 through 60 are warning, and 61 or more
		// is error. Negative values count as information.
		return iGravity <= 30 ? UIMessageObject.TYPE.INFORMATION : iGravity <= 60 ? UIMessageObject.TYPE.WARNING : UIMessageObject.TYPE.ERROR;
	}

	/** The message as Messaggi/Messaggio[@Gravity,@Testo,@Tipo]. */
	public Element getMessageAsXml() {
		Element vMessages = DocumentHelper.createElement("Messaggi");
		vMessages.addElement("Messaggio").addAttribute("Gravity", String.valueOf(iGravity)).addAttribute("Testo", iText)
				.addAttribute("Tipo", getType().name());
		return vMessages;
	}

	/** Shows the message over aParent; without a screen it is logged. */
	public void showMessage(Component aParent, boolean aModal) {
		// Without a screen, JOptionPane would throw HeadlessException, so the text goes to the log
		// instead.
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logSYSOUT(getType() + ": " + iText);
			return;
		}
		int vType = getType() == UIMessageObject.TYPE.ERROR ? JOptionPane.ERROR_MESSAGE
				: getType() == UIMessageObject.TYPE.WARNING ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
		// The dialog has an empty title and blocks until it is closed.
		JOptionPane.showMessageDialog(aParent, iText, "", vType);
	}
}
