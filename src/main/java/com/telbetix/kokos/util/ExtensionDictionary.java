package com.telbetix.kokos.util;

import java.util.Map;

/**
 * The extension of the members of each source file (folder) of a library.
 */
public class ExtensionDictionary {

    private static final Map<String, String> EXTENSIONS = Map.of(
            "SCP_SCH", ".sch",
            "SCP_SET", ".set",
            "SCP_CLO", ".clo",
            "SCP_LAY", ".lay",
            "SCP_CFG", ".cfg",
            "JASRC", ".rpgle",
            "QILEGEN", ".rpgle");

    /** A folder not listed holds plain text members (".txt"). */
    public static String getExtensionByFolder(String folder) {
        // Upper-casing uses the default locale, so "jasrc" matches; a null folder throws
        // NullPointerException.
        return EXTENSIONS.getOrDefault(folder.toUpperCase(), ".txt");
    }
}
