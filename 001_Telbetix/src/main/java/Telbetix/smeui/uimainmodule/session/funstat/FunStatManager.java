package Telbetix.smeui.uimainmodule.session.funstat;

public class FunStatManager {
}
