package stec.sfc.Win32;

public class Win32Exception extends Exception {
}
