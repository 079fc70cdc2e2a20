package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class to convert legacy TelbeTix rows to KoProx format. Handles the
 * conversion of string-based row data into structured TelbetixDataRow objects,
 * applying appropriate type conversions based on column configurations.
 */
public class LegacyTelbetixRowConverter {

	/**
	 * Converts a concatenated string of values into a TelbetixDataRow using column
	 * arguments. Splits the input string by delimiter and applies appropriate
	 * conversions based on column types.
	 * 
	 * @param stringFlds Pipe-delimited string of field values
	 * @param argsMap    Map of column identifiers to conversion arguments
	 * @return TelbetixDataRow instance with converted cells
	 * @throws Exception if conversion fails
	 */
	public static TelbetixDataRow convert(String stringFlds, Map<String, LegacyTelbetixCellConverterArgs> argsMap)
			throws Exception {

		// Fields are matched to columns by position, in the iteration order of argsMap.
		String[] cellValues = stringFlds.split("\\|");
		Map<String, String> cellValuesMap = new LinkedHashMap<>();

		if (argsMap != null && !argsMap.isEmpty()) {
			int i = 0;

			// Formula columns take no input slot, so i does not advance for them; a column past
			// the end of the input gets "".
			for (String cField : argsMap.keySet()) {
				String value = "";
				if (i < cellValues.length) {
					if (argsMap.get(cField).getFormula() == null) {
						value = cellValues[i];
						value = rtrim(value);
						i++;
					}

				}
				cellValuesMap.put(cField, value);
			}
			return convert(cellValuesMap, argsMap);
		}
		// A null or empty argsMap gives null, not an empty row.
		return null;
	}

	/**
	 * Strips only trailing spaces; leading spaces and other whitespace are kept.
	 */
	private static String rtrim(String s) {
		int len = s.length();
		int i;
		for (i = len - 1; i >= 0; i--) {
			if (s.charAt(i) != ' ')
				break;
		}
		if (i == len - 1)
			return s;
		return s.substring(0, i + 1);
	}

	/**
	 * Converts a map of cell values into a TelbetixDataRow. Processes M and G
	 * type-specific logic and applies appropriate cell conversions.
	 * 
	 * @param cellValues Map of column identifiers to their string values
	 * @param argsMap    Map of column identifiers to conversion arguments
	 * @return TelbetixDataRow instance with converted cells
	 * @throws Exception if conversion fails
	 */
	public static TelbetixDataRow convert(Map<String, String> cellValues,
			Map<String, LegacyTelbetixCellConverterArgs> argsMap) throws Exception {

		TelbetixDataRow telbetixDataRow = new TelbetixDataRow();

		Map<String, String> referenceStyle = null;
		String referenceStyleName = null;
		boolean cellGFlag = false;
		boolean cellGPropagationFlag = false;
		boolean editable = false;
		boolean toSkip = false;

		boolean cellMFlag = false;
		boolean hasCellMFlag = false;
		boolean doNotPropagate = false;

		// Flags carry over from cell to cell, so this loop depends on the column order of the map.
		for (Map.Entry<String, String> cellValuesEntry : cellValues.entrySet()) {
			String cellValue = cellValuesEntry.getValue();

			LegacyTelbetixCellConverterArgs cellArgs = argsMap.get(cellValuesEntry.getKey());

			// RESET REFERENCE STYLE & REFERENCE STYLE NAME
			if (!cellGPropagationFlag && !cellGFlag) {
				referenceStyle = null;
				referenceStyleName = null;
			}

			if (cellMFlag) {
				cellMFlag = false;
			}

			// A "01" M cell makes the next cell skip the M flag, but the flag is kept for the
			// cells after it.
			if (!toSkip) {
				cellArgs.setHasCellMFlag(hasCellMFlag);
			} else {
				cellArgs.setHasCellMFlag(false);
			}
			toSkip = false;

			// The reset comes after the current cell has been assigned, so a one-shot M flag still
			// reaches the one cell that follows.
			if (doNotPropagate) {
				hasCellMFlag = false;
				doNotPropagate = false;
			}

			if (cellArgs.getIo() != null) {

				// M FLAG
				if (cellArgs.getIo().equalsIgnoreCase(LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO.M.name())) {

					cellMFlag = true;

					// The M flag is set for "1", "01" and any value starting with "1" and ending
					// in "0" or "1", e.g. "10" or "11".
					hasCellMFlag = (cellValue.length() == 1 && cellValue.startsWith("1"))
							|| (cellValue.length() == 2 && cellValue.startsWith("0") && cellValue.endsWith("1"))
							|| (cellValue.startsWith("1") && cellValue.endsWith("0"))
							|| (cellValue.startsWith("1") && cellValue.endsWith("1"));

					// A one-character value, or two characters ending in "0", limits the flag to
					// the next cell only.
					doNotPropagate = (cellValue.trim().length() == 1) || (cellValue.length() == 2 && cellValue.endsWith("0"));

					toSkip = cellValue.length() == 2 && cellValue.startsWith("0") && cellValue.endsWith("1");

				}

				// G FLAG
				if (cellArgs.getIo().equalsIgnoreCase(LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO.G.name())) {
					cellGFlag = true;
					cellGPropagationFlag = false;

					// Known "*" codes map straight to a dictionary style.
					if (cellValue.startsWith("*") && LegacyGCellDictionary.values.containsKey(cellValue)) {

						referenceStyle = LegacyGCellDictionary.values.get(cellValue);

					} else if (cellValue.length() == 5 && (cellValue.endsWith("0") || cellValue.endsWith("1"))) {

						referenceStyle = LegacyGCellDictionary.createReferenceStyle(cellValue.substring(0, 4));

						if (cellValue.endsWith("1")) {
							cellGPropagationFlag = true;
						}

					} else {

						Map<String, String> styleNameAttributesMap = RegexManager
								.parseKeyValueBetweenBrackets(cellValue);

						if (styleNameAttributesMap.containsKey("S")) {

							referenceStyleName = styleNameAttributesMap.get("S");
							// A "C" value of "yes" in the bracketed form also makes the style name
							// carry on.
							cellGPropagationFlag = (styleNameAttributesMap.get("C") != null)
									&& styleNameAttributesMap.get("C").equalsIgnoreCase("yes");

						} else {
							referenceStyleName = cellValue;
						}

						// A blank G value ends the style at once.
						if (cellValue.isBlank()) {
							cellGFlag = false;
							cellGPropagationFlag = false;
						}

					}

				} else { // reset cellGFlag

					// A G style carries past the M cell that follows it, then resets on the next
					// non-G cell.
					if (!cellMFlag) {
						cellGFlag = false;
					}

				}

			}

			cellArgs.setForceEditable(editable);
			cellArgs.setReferenceStyle(referenceStyle);
			cellArgs.setReferenceStyleName(referenceStyleName);
			// Each cell receives the whole row's values, so cell conversion can look at other
			// columns.
			cellArgs.setReferenceCellValues(cellValues);

			telbetixDataRow.getCells().put(cellValuesEntry.getKey(),
					LegacyTelbetixCellConverter.convert(cellValue, null, cellArgs));

		}

		return telbetixDataRow;

	}

}
