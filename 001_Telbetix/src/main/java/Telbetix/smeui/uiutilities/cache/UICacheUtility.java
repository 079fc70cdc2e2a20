package Telbetix.smeui.uiutilities.cache;

public class UICacheUtility {
}
