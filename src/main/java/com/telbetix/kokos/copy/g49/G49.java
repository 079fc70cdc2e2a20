/*
 * Declares helpers that replace words, double single quotes and change case. Each method takes the
 * input string and returns a new string.
 */
package com.telbetix.kokos.copy.g49;

public interface G49 {

    String singleReplace(String text, String wordToReplace, String wordReplaced);
    String multipleReplace(String text, String wordToReplace, String wordReplaced);
    String singleReplaceWithBlank(String text, String wordToReplace, String wordReplaced);
    String multipleReplaceWithBlank(String text, String wordToReplace, String wordReplaced);
    String escapeQuotes(String text);
    String convertLowercase(String text);
    String convertUppercase(String text);
}
