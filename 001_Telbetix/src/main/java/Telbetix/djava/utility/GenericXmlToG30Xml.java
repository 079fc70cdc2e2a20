package Telbetix.djava.utility;

public class GenericXmlToG30Xml {
}
