package Telbetix.smeui.uimainmodule;

public class EncodingManager {
}
