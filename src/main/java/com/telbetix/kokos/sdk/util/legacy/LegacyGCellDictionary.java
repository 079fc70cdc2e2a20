/*
 * Maps one-character legacy style codes to style attribute values. createReferenceStyle reads a
 * code by position: character 0 picks the font color, 1 the font style, 2 the background color and
 * 3 the font name, each looked up in the shared static values map. Entries whose keys start with
 * "*" hold named style presets keyed by attribute name, and createReferenceStyle does not read
 * them.
 */
package com.telbetix.kokos.sdk.util.legacy;

import java.util.HashMap;
import java.util.Map;

public class LegacyGCellDictionary {

	public static final Map<String, Map<String, String>> values = new HashMap<>();
	static {
		values.put("FontColor", Map.of("0", "R000G000B000", "1", "R108G122B157", "2", "R058G083B155", "3", "R192G057B043", "4", "R192G192B192", "5", "R255G255B255"));
		values.put("FontBold", Map.of("1", "Yes"));
		values.put("FontItalic", Map.of("2", "Yes"));
		values.put("FontULine", Map.of("3", "Yes"));
		values.put("BackColor", Map.ofEntries(Map.entry("1", "R213G236B247"), Map.entry("2", "R173G219B239"), Map.entry("3", "R173G199B239"), Map.entry("4", "R181G174B239"), Map.entry("5", "R248G211B213"), Map.entry("6", "R240G166B168"), Map.entry("7", "R233G120B123"), Map.entry("8", "R255G100B104"), Map.entry("9", "R204G204B204"), Map.entry("A", "R255G215B000"), Map.entry("B", "R255G225B000"), Map.entry("C", "R255G235B000"), Map.entry("D", "R255G255B000"), Map.entry("E", "R000G255B000"), Map.entry("F", "R000G255B030"), Map.entry("G", "R000G255B080"), Map.entry("H", "R000G255B180")));
		values.put("FontName", Map.of("1", "Courier New", "2", "Lucida Sans", "3", "Arial"));
		values.put("*ERROR", Map.of("FontColor", "R255G255B255", "BackColor", "R255G000B000"));
		values.put("*BOLD", Map.of("FontBold", "Yes"));
		values.put("*ITALIC", Map.of("FontItalic", "Yes"));
		values.put("*UNDERLINE", Map.of("FontULine", "Yes"));
	}

	/**
	 * The code must have at least four characters or indexing throws
	 * ArrayIndexOutOfBoundsException, and a null code throws NullPointerException. Characters with
	 * no entry are skipped, so the result can be empty. For example, "31B3" gives FontColor
	 * R192G057B043, BackColor R255G225B000, FontName Arial and FontBold Yes.
	 */
	public static Map<String, String> createReferenceStyle(String code) {

		Map<String, String> referenceStyle = new HashMap<>();

		char[] chars = code.toCharArray();

		String[] attributes = {"FontColor", "BackColor", "FontName"};
		int[] positions = {0, 2, 3};

		// single style attributes
		for (int i = 0; i < attributes.length; i++) {
			String charCode = String.valueOf(chars[positions[i]]);
			if (values.get(attributes[i]).containsKey(charCode)) {
				referenceStyle.put(attributes[i], values.get(attributes[i]).get(charCode));
			}
		}

		// font style, single but among options
		String fontStyleCode = String.valueOf(chars[1]);
		String[] fontStyles = {"FontBold", "FontItalic", "FontULine"};
		// The three font-style maps use the distinct keys "1", "2" and "3", so at most one of
		// bold, italic or underline is set.
		for (String style : fontStyles) {
			if (values.get(style).containsKey(fontStyleCode)) {
				referenceStyle.put(style, values.get(style).get(fontStyleCode));
				break;
			}
		}

		return referenceStyle;
	}

}
