/*
 * Declares an empty public class with no fields or methods.
 */
package Telbetix.smeui.uidynamicimage.graphiccell;

public class GraphicCellProducer {
}
