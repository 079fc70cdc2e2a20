package Telbetix.smeui.uiresource.connector;

public class ResourceURI {
}
