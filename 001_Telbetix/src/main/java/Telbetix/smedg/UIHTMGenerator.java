package Telbetix.smedg;

public class UIHTMGenerator {
}
