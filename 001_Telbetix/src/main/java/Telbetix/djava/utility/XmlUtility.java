package Telbetix.djava.utility;

public class XmlUtility {
}
