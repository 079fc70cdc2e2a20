package Telbetix.smeui.uidatastructure.uigridxml;

public class UIGridXmlObject {
}
