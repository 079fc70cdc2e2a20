/*
 * Declares an empty public class with no fields or methods.
 */
package Telbetix.smedg.utility;

public class TableFromFunctionResponse {
}
