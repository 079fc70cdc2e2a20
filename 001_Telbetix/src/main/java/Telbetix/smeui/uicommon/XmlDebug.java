package Telbetix.smeui.uicommon;

public class XmlDebug {
}
