package Telbetix.smeui.uimainmodule.session;

public class SessionManager {
}
