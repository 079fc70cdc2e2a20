/*
 * Key names for the mode-string groups, written as "Key(value)" by G90ModeSourceBuilder and read
 * back by G90Impl.extractValue.
 */
package com.telbetix.kokos.copy.g90;

public class G90ModeSourceConsts {

    /**
     * extractValue uses these keys as regex text and matches them anywhere in the mode string.
     */
    public static final String MODE_LIB = "Lib";
    public static final String MODE_FILE = "Fil";
    public static final String MODE_MEMBER = "Mem";
    public static final String MODE_SECTION = "Sec";
    public static final String MODE_ATTRIBUTE = "SAt";
    public static final String MODE_END_ATTRIBUTE = "SeE";
    public static final String MODE_UPPERCASE_CONVERSION = "SAM";
    public static final String MODE_MEMBER_TYPE = "TMe";
    public static final String MODE_MEMBER_DESCRIPTION = "DMe";
    public static final String MODE_ORIGINAL_TAG = "BefTag";
    public static final String MODE_ORIGINAL_PARAGRAPH = "BefImg";
    public static final String MODE_NEW_TAG = "AftTag";
    public static final String MODE_NEW_PARAGRAPH = "AftImg";
}
