package Telbetix.smedg;

public class UIPDFGenerator {
}
