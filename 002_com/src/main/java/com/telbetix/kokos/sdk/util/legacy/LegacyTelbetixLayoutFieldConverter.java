/*
 * Builds a TelbetixLayoutField from a legacy layout field. The cell attributes first go through
 * LegacyTelbetixCellConverter, and the resulting cell is wrapped in the field. The field is then
 * adjusted from the layout arguments: visibility, uppercase input, fixed value, position and size,
 * mandatory flag and use.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.TreeMap;

public class LegacyTelbetixLayoutFieldConverter {

	private static final String FIXED_VALUE_EMPTY_MARKER = "#FIXED_VALUE_EMPTY#";

	public static TelbetixLayoutField convert(String value, LegacyTelbetixCellConverterArgs cellArgs,
			LegacyTelbetixLayoutFieldConverterArgs layoutArgs) throws Exception {

		// The cell converter gets no value or name here, because the field id and title are set
		// separately below.
		TelbetixDataCell telbetixCell = LegacyTelbetixCellConverter.convert(null, null, cellArgs);

		// Whatever value the cell converter produced is cleared, so the field ends up with a value
		// only when the FIX branch below sets one.
		telbetixCell.setValue(null);

		TelbetixLayoutField telbetixLayoutField = new TelbetixLayoutField(telbetixCell);

		telbetixLayoutField.setId(value);
		telbetixLayoutField.setTitle(cellArgs.getTxt());

		if (cellArgs.getIo() != null
				&& cellArgs.getIo().equalsIgnoreCase(LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO.H.name())) {

			telbetixLayoutField.setVisible(false);

		}

		// Only the format "UC", in any case, adds the force-uppercase input setting; other formats
		// add nothing.
		if (layoutArgs.getFormat() != null && layoutArgs.getFormat().equalsIgnoreCase("UC")) {

			telbetixLayoutField.setInputSettingsAttribute(TelbetixDataCellInputSettingsKeys.FORCE_UPPERCASE, true);

		}

		if (layoutArgs.getOri() != null && layoutArgs.getOri().equalsIgnoreCase("D")) {

			if (layoutArgs.getFun() != null) {

				if (layoutArgs.getFun().equalsIgnoreCase("FIX")) {

					if (layoutArgs.getPar() != null) {

						// Keys are compared ignoring case, so both [CST[x]] and [cst[x]] supply
						// the fixed value. Without a cst pair the marker is stored instead of
						// null, so [FOO[1]] gives "#FIXED_VALUE_EMPTY#".
						TreeMap<String, String> fixFunctionParsAttributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
						fixFunctionParsAttributes.putAll(RegexManager.parseKeyValueBetweenBrackets(layoutArgs.getPar()));

						telbetixLayoutField.setValue(fixFunctionParsAttributes.getOrDefault("cst", FIXED_VALUE_EMPTY_MARKER));

					}

				} else if (layoutArgs.getFun().equalsIgnoreCase("HEAD")) {

				}

			}

		}

		if (cellArgs.getLun() != null) {

			// Lun must be a plain integer here, since there is no "integers;decimals" split as in
			// the column converter; "10;2" or a blank string throws NumberFormatException.
			telbetixLayoutField.setAbsoluteLength(Integer.parseInt(cellArgs.getLun()));

		}

		if (layoutArgs.getCol() != null && !layoutArgs.getCol().isEmpty()) {

			telbetixLayoutField.setAbsoluteColumn(Integer.parseInt(layoutArgs.getCol()));

		}

		if (layoutArgs.getRow() != null && !layoutArgs.getRow().isEmpty()) {

			telbetixLayoutField.setAbsoluteRow(Integer.parseInt(layoutArgs.getRow()));

		}

		// Either "1" or "O", in any case, marks the field mandatory; any other value leaves the
		// flag as the cell converter set it.
		if (layoutArgs.getObb() != null
				&& (layoutArgs.getObb().equalsIgnoreCase("1") || layoutArgs.getObb().equalsIgnoreCase("O"))) {

			telbetixLayoutField.setMandatory(true);

		}

		if (cellArgs.getHei() != null) {

			telbetixLayoutField.setAbsoluteHeight(Integer.parseInt(cellArgs.getHei()));

		}

		telbetixLayoutField.setUseAs(layoutArgs.getUseAs());

		return telbetixLayoutField;

	}

}
