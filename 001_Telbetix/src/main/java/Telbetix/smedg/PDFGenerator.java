package Telbetix.smedg;

public class PDFGenerator {
}
