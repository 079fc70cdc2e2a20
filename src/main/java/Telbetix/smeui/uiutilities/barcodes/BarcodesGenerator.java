/*
 * Declares a public class in the barcodes package with no declared fields or methods.
 */
package Telbetix.smeui.uiutilities.barcodes;

public class BarcodesGenerator {
}
