package Telbetix.smeui.uiform.page;

public class UIDocBack {
}
