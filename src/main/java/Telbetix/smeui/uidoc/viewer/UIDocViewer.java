/*
 * Declares an empty public class with no fields or methods.
 */
package Telbetix.smeui.uidoc.viewer;

public class UIDocViewer {
}
