package Telbetix.smeui.uimainmodule.events;

public class PdfFormEvent {
}
