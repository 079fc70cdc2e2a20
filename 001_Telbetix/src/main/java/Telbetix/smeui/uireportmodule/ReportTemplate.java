package Telbetix.smeui.uireportmodule;

public class ReportTemplate {
}
