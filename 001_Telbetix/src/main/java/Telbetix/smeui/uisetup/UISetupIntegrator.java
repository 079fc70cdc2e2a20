package Telbetix.smeui.uisetup;

public class UISetupIntegrator {
}
