/*
 * Holds one read: the 1-based progressive, the row text, and CONT or FINE.
 */
package com.telbetix.kokos.copy.g75;

public record G75Result(
    int progressive,
    String content,
    String message) {
}
