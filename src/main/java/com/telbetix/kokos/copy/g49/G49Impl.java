/*
 * Implements the text helpers with String's regex-based replaceFirst and replaceAll, so
 * wordToReplace is a regular expression and wordReplaced is a replacement template in which "$"
 * and "\" are special. The four replace methods differ only in replacing the first match or every
 * match, and in whether a space follows each inserted text.
 */
package com.telbetix.kokos.copy.g49;

public class G49Impl implements G49 {

    @Override
    public String singleReplace(String text, String wordToReplace, String wordReplaced) {

        // A blank argument such as "   " becomes the empty string, and a null argument throws
        // NullPointerException here; the other three replace methods do the same.
        wordToReplace = wordToReplace.isBlank() ? "" : wordToReplace;
        wordReplaced = wordReplaced.isBlank() ? "" : wordReplaced;

        return text.replaceFirst(wordToReplace, wordReplaced);
    }

    @Override
    public String multipleReplace(String text, String wordToReplace, String wordReplaced) {

        wordToReplace = wordToReplace.isBlank() ? "" : wordToReplace;
        wordReplaced = wordReplaced.isBlank() ? "" : wordReplaced;

        return text.replaceAll(wordToReplace, wordReplaced);
    }

    @Override
    public String singleReplaceWithBlank(String text, String wordToReplace, String wordReplaced) {

        wordToReplace = wordToReplace.isBlank() ? "" : wordToReplace;
        wordReplaced = wordReplaced.isBlank() ? "" : wordReplaced;

        // Each inserted text gets one trailing space, so replacing "A" with "B" in "xAy" gives "xB
        // y".
        return text.replaceFirst(wordToReplace, wordReplaced + " ");
    }

    @Override
    public String multipleReplaceWithBlank(String text, String wordToReplace, String wordReplaced) {

        wordToReplace = wordToReplace.isBlank() ? "" : wordToReplace;
        wordReplaced = wordReplaced.isBlank() ? "" : wordReplaced;

        return text.replaceAll(wordToReplace, wordReplaced + " ");
    }

    @Override
    public String escapeQuotes(String text) {

        // Doubles every apostrophe, so it's becomes it''s; the pattern holds no regex
        // metacharacters.
        return text.replaceAll("'", "''");
    }

    @Override
    public String convertLowercase(String text) {
        return text.toLowerCase();
    }

    @Override
    public String convertUppercase(String text) {
        return text.toUpperCase();
    }
}
