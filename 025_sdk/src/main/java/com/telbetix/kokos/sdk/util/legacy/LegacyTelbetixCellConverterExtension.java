/*
 * Turns a bracketed EXT attribute string into a flat map of data attributes. RegexManager splits
 * the string into key/value pairs. resolveExtension copies each pair into the result under its
 * original key. For keys it recognises case-insensitively, it also adds a derived entry with a
 * converted name and value. Unknown keys survive only as their raw copy, and both the column and
 * layout field converters merge this map into their output.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This class defines the mapping of the parts in the EXT attribute, so that
 * parsing is possible independently from the arguments order within Telbetix
 * column configuration.
 */
public class LegacyTelbetixCellConverterExtension {
    /**
     * Parses the EXT attribute
     *
     * @param extension the EXT as a whole string; each sub-entry is enclosed in brackets,
     * e.g.
     * [ACPMQL[5]][ACPWTM[Type here to
     * search...]][ACPFRC[false]][ACPCLR[false]][BTNTXT[A]][IMGWDT[10]]
     */
    public static Map<String, Object> resolveExtension(String extension) {
        // Key order inside the EXT string does not matter, because each recognised key is matched
        // by name below rather than by position.
        Map<String, String> extensions = RegexManager.parseKeyValueBetweenBrackets(extension);
        Map<String, Object> result = new HashMap<>();

        for (Map.Entry<String, String> entry : extensions.entrySet()) {
            // Lowercasing makes the match case-insensitive, so ACPMQL, AcpMql and acpmql all reach
            // the same case.
            String key = entry.getKey().toLowerCase();
            String value = entry.getValue();
            // The raw pair is kept under its original key for every entry, so recognised keys end
            // up in both forms; for example, [ACPMQL[5]] yields ACPMQL="5" and minimumChars=5.
            result.put(entry.getKey(), value);
            switch (key) {
                case "acpmql":
                    acpMql(result, value);
                    break;
                case "acpwtm":
                    acpWtm(result, value);
                    break;
                case "acpfrc":
                    acpFrc(result, value);
                    break;
                case "acpclr":
                    acpClr(result, value);
                    break;
                case "btntxt":
                    btnTxt(result, value);
                    break;
                case "imgwdt":
                    imgWdt(result, value);
                    break;
                case "imghgt":
                    imgHgt(result, value);
                    break;
                case "link":
                    link(result, value);
                    break;
                case "objcf":
                    simpleConvertion(result, value, "objCf");
                    break;
                case "btnmap":
                    btnMap(result, value);
                    break;
                case "rtgmax":
                    rtgMax(result, value);
                    break;
            }
        }

        return result;
    }

    private static void btnTxt(Map<String, Object> result, String value) {
        result.put("label", value);
    }

    private static void imgWdt(Map<String, Object> result, String value) {
        // A bare number gets a px unit, while values already ending in px or % pass through
        // unchanged: "10" becomes "10px", and "50%" stays "50%".
        if (!value.endsWith("px") && !value.endsWith("%")) {
            value = value + "px";
        }
        result.put("sizeX", value);
    }

    private static void imgHgt(Map<String, Object> result, String value) {
        if (!value.endsWith("px") && !value.endsWith("%")) {
            value = value + "px";
        }
        result.put("sizeY", value);
    }

    private static void simpleConvertion(Map<String, Object> result, String value, String propertyName) {
        result.put(propertyName, value);
    }

    private static void btnMap(Map<String, Object> result, String value) {
        result.put("mappedCommandId", value);
    }

    private static void acpMql(Map<String, Object> result, String value) {
        // Integer.parseInt throws NumberFormatException on a non-numeric or blank value, which
        // aborts the whole resolve and loses every other entry.
        result.put("minimumChars", Integer.parseInt(value));
    }

    private static void acpWtm(Map<String, Object> result, String value) {
        result.put("placeholder", value);
    }

    private static void acpFrc(Map<String, Object> result, String value) {
        // Boolean.valueOf yields true only for "true" in any case; any other text, including "yes"
        // or "1", becomes false.
        result.put("allowInconsistentValues", Boolean.valueOf(value));
    }

    private static void acpClr(Map<String, Object> result, String value) {
        result.put("isClearable", Boolean.valueOf(value));
    }

    private static void rtgMax(Map<String, Object> result, String value) {
        result.put("maxValue", Integer.parseInt(value));
    }

    /**
     * The derived key equals the lowercased raw key, so [link[x]] leaves a single entry, while
     * [LINK[x]] leaves both LINK and link.
     */
    private static void link(Map<String, Object> result, String value) {
        result.put("link", value);
    }

}
