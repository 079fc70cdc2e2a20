/*
 * Declares an empty public class with no fields or methods.
 */
package Telbetix.smeui.uidatastructure.uigridxml.grouping;

public class UIGridXmlObjectGroup {
}
