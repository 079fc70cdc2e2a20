package Telbetix.smeui.uiunittest;

public class UnitTestManager {
}
