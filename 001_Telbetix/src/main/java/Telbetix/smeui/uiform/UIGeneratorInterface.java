package Telbetix.smeui.uiform;

public interface UIGeneratorInterface {
}
