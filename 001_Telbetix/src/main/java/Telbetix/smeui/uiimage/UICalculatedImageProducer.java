package Telbetix.smeui.uiimage;

public class UICalculatedImageProducer {
}
