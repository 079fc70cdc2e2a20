/*
 * Declares row-by-row reading of a table entry file or of a file member; each call returns a
 * G75Result.
 */
package com.telbetix.kokos.copy.g75;

public interface G75 {

    G75Result startReading(String tableEntryFile);
    G75Result retrieveNextMember(String tableEntryFile);
    G75Result startMemberRead(String targetFile, String entryName);
    G75Result readNextFromMember(String targetFile, String entryName);
    G75Result finalizeMemberRead(String targetFile, String entryName);
}
