/*
 * Declares positioning on a member, reading its next row, and closing the read.
 */
package com.telbetix.kokos.copy.g90;

public interface G90 {

    G90Result executeLetSetll(String mode, G90Options options);
    G90Result executeLetRead(G90Options options) throws Exception;
    G90Result executeLetFine(String mode, G90Options options) throws Exception;
}
