/*
 * Declares a checked exception type with no members of its own.
 */
package Telbetix.smeui.uidatastructure.uigridxml;

public class GridOperationException extends Exception {
}
