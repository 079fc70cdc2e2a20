/*
 * An empty class of the report module, with no members declared.
 */
package Telbetix.smeui.uireportmodule;

public class TableDriver {
}
