/*
 * Applies the key/value pairs parsed from a legacy bracketed layout extension string to one cell,
 * one pair at a time. resolveExtension lower-cases each key and hands the value to a small
 * converter. Most converters write a typed shape setting through setShapeSettingsAttribute, while
 * objcf and every unrecognised key become plain entries in the cell's data map. Pairs are applied
 * in the iteration order of the map the parser returns, and an exception stops the loop with
 * earlier pairs already applied.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

/*
 * Converts the legacy layout extensions (e.g. [BtnTxt(...)]) into shape settings or data properties of a cell.
 */
public class LegacyTelbetixCellConverterExtension {

	/**
	 * Keys are matched case-insensitively, so BtnTxt and BTNTXT both reach btnTxt, but every
	 * converter receives the value exactly as parsed.
	 */
	@SuppressWarnings("incomplete-switch")
	public static void resolveExtension(final TelbetixDataCell dataCell, final String layoutExtension)
			throws Exception {

		final Map<String, String> layoutExtensions = RegexManager.parseKeyValueBetweenBrackets(layoutExtension);
		for (Map.Entry<String, String> entry : layoutExtensions.entrySet()) {
			final String key = entry.getKey().toLowerCase();
			final String value = entry.getValue();

			switch (key) {
				case "btntxt":
					btnTxt(dataCell, value);
					break;
				case "imgwdt":
					imgWdt(dataCell, value);
					break;
				case "imghgt":
					imgHgt(dataCell, value);
					break;
				case "objcf": // lower case
					simpleConvertion(dataCell, value, "objCf");
					break;
				case "acpmql":
					acpMql(dataCell, value);
					break;
				case "acpwtm":
					acpWtm(dataCell, value);
					break;
				case "acpfrc":
					acpFrc(dataCell, value);
					break;
				case "acpclr":
					acpClr(dataCell, value);
					break;
				case "descrmode":
					descrMode(dataCell, value);
					break;
				case "listdisplaymode":
					listDisplayMode(dataCell, value);
					break;
				case "rtgmax":
					rtgMax(dataCell, value);
					break;
				case "link":
					link(dataCell, value);
					break;
				// Unknown keys keep their original spelling as data keys, unlike objcf, which is
				// stored as objCf whatever case it arrived in.
				default:
					simpleConvertion(dataCell, value, entry.getKey());
					break;
			}
		}
	}

	private static void btnTxt(final TelbetixDataCell dataCell, final String value) throws Exception {

		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.LABEL, value);
	}

	// Values without unit are considered pixels
	private static void imgWdt(final TelbetixDataCell dataCell, String value) throws Exception {

		// Only a px or % suffix counts as a unit, so 120 becomes 120px while 50% and 80px are
		// stored as given; imgHgt applies the same rule to the height.
		if (!value.endsWith("px") && !value.endsWith("%")) {
			value += "px";
		}

		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.SIZE_X, value);
	}

	private static void imgHgt(final TelbetixDataCell dataCell, String value) throws Exception {

		if (!value.endsWith("px") && !value.endsWith("%")) {
			value += "px";
		}

		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.SIZE_Y, value);
	}

	/**
	 * Writes straight into the data map, so a repeated key replaces the earlier value and no shape
	 * setting is touched.
	 */
	private static void simpleConvertion(final TelbetixDataCell dataCell, final String value, final String key) {
		// No settings look for, is a data property
		dataCell.getData().put(key, value);
	}

	private static void acpMql(final TelbetixDataCell dataCell, final String value) throws Exception {

		// The value must be a plain integer such as 3; text like 3px makes Integer.parseInt throw
		// NumberFormatException, which propagates out of resolveExtension.
		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.MINIMUM_CHARS, Integer.parseInt(value));
	}

	private static void acpWtm(final TelbetixDataCell dataCell, final String value) throws Exception {

		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.PLACEHOLDER, value);
	}

	private static void acpFrc(final TelbetixDataCell dataCell, final String value) throws Exception {

		// Boolean.valueOf yields true only for true in any letter case, so yes, 1 or an empty
		// value all store false.
		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.ALLOW_INCONSISTENT_VALUES, Boolean.valueOf(value));
	}

	private static void acpClr(final TelbetixDataCell dataCell, final String value) throws Exception {

		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.IS_CLEARABLE, Boolean.valueOf(value));
	}

	private static void descrMode(final TelbetixDataCell dataCell, final String value) throws Exception {

		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.DISPLAY_MODE, value);
	}

	private static void listDisplayMode(final TelbetixDataCell dataCell, final String value) throws Exception {

		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.LIST_DISPLAY_MODE, value);
	}

	private static void rtgMax(final TelbetixDataCell dataCell, final String value) throws Exception {

		// Parsed the same way as the minimum chars setting, so a non-numeric maximum fails the
		// whole extension with NumberFormatException.
		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.MAX_VALUE, Integer.parseInt(value));

	}

	private static void link(final TelbetixDataCell dataCell, final String value) throws Exception {

		dataCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.LINK, value);
	}

}
