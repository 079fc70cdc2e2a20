/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smec_s.utility;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Stand-in (stubs/) for the desktop program's message boxes: shown with JOptionPane when there is
 * a screen; without one the message is logged and a question is answered "cancel".
 */
public class ExtendedOptionPane {

	public static void showErrorDialog(Component aParent, String aTitle, String aMessage) {
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.error(aTitle + ": " + aMessage);
		} else {
			JOptionPane.showMessageDialog(aParent, aMessage, aTitle, JOptionPane.ERROR_MESSAGE);
		}
	}

	public static int showQuestionDialog(Component aParent, String aTitle, String aMessage, int aOptions, int aDefault) {
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logSYSOUT(aTitle + ": " + aMessage + " (nessuna risposta)");
			return JOptionPane.CANCEL_OPTION;
		}
		return JOptionPane.showConfirmDialog(aParent, aMessage, aTitle, aOptions);
	}
}
