package Telbetix.smeui.uiform;

public class UIStyledPhrase {
}
