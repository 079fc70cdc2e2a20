/*
 * A public class with no fields, constructors or methods declared.
 */
package Telbetix.smeui.uiform;

public class UIFormModule {
}
