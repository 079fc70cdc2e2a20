package Telbetix.djava.cfweb;

public class CfWebComunication {
}
