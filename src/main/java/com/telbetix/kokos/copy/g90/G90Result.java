package com.telbetix.kokos.copy.g90;

/**
 * The outcome of a G90 call: the row read (tag and text), the member's last edit date (yyMMdd), where
 * it was read, the status, the sequence numbers and the two indicators (35: end or failure).
 */
public record G90Result(
    String tag,
    String string,
    String lastEditDate,
    String library,
    String file,
    String member,
    G90Message message,
    int totalSequence,
    int currentSequence,
    boolean indicator35,
    boolean indicator36
) {
}
