/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import javax.swing.JFrame;

/**
 * Stand-in (stubs/) for the main window of the desktop program, which is not rebuilt: no window is
 * ever opened (getFramePrincipale is null); the statics answer from the current session.
 */
public class MainGuiFrame extends JFrame implements GuiEventListener {

	/** Port of the local tray program that renders charts and images for the desktop. */
	public static int SMETRAY_PORT = 7000;

	private static LoocupSession session() {
		return SessionManager.getInstance().getTransaction();
	}

	public static String getClientSessionID() {
		return session() == null ? null : session().getClientSessionID();
	}

	public static String getServerSessionID() {
		return session() == null ? null : session().getServerSessionID();
	}

	public static String getUser() {
		return session() == null ? "" : session().getUser();
	}

	public static String getSystem() {
		return session() == null ? "" : session().getSystem();
	}

	public static String getDescAmbiente() {
		return session() == null ? "" : session().getEnvironment();
	}

	public static MainGuiFrame getFramePrincipale() {
		return null;
	}

	public static MainGuiFrame getFocusedGuiFrame() {
		return null;
	}

	public static void activateWaitDialog(MainGuiFrame aFrame) {
	}

	public static void deactivateWaitDialog() {
	}

	@Override
	public void guiActionRequested(GenericGuiEvent aEvent) {
		LogManager.logSYSOUT("Evento grafico senza finestra: " + aEvent.getFunInputStructure());
	}

	public void guiActionRequested(String aFun) {
		LogManager.logSYSOUT("Evento grafico senza finestra: " + aFun);
	}
}
