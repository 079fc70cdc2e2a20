package Telbetix.smeui.uiparg30;

public class UIG30Utility {
}
