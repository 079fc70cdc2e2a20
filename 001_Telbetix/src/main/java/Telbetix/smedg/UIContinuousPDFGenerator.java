package Telbetix.smedg;

public class UIContinuousPDFGenerator {
}
