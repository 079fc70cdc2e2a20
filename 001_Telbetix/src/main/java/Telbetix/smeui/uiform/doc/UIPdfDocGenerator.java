package Telbetix.smeui.uiform.doc;

public class UIPdfDocGenerator {
}
