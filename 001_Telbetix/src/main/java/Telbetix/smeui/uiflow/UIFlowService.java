package Telbetix.smeui.uiflow;

public class UIFlowService {
}
