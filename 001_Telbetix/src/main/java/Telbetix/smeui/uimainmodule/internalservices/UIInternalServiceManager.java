package Telbetix.smeui.uimainmodule.internalservices;

public class UIInternalServiceManager {
}
