/*
 * Declares an empty public class with no fields or methods.
 */
package Telbetix.smeui.uidatastructure.uigridxml;

public class UIGridXmlFilterGroupingFacility {
}
