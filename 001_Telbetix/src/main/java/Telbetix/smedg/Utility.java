package Telbetix.smedg;

public class Utility {
}
