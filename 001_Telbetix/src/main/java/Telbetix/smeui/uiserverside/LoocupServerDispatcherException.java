package Telbetix.smeui.uiserverside;

public class LoocupServerDispatcherException extends Exception {
}
