package Telbetix.smeui.uiform;

public class UIDocGenerator {
}
