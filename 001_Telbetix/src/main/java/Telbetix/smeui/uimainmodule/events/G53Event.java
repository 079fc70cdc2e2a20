package Telbetix.smeui.uimainmodule.events;

public class G53Event {
}
