package Telbetix.smeui.uiflow;

public class FlowHistoryManager {
}
