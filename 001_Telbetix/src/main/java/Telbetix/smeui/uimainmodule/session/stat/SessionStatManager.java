package Telbetix.smeui.uimainmodule.session.stat;

public class SessionStatManager {
}
