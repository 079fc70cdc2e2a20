/*
 * Declares an empty public class with no fields, methods or state.
 */
package Telbetix.smec_s.utility;

public class Html2ImageConverter {
}
