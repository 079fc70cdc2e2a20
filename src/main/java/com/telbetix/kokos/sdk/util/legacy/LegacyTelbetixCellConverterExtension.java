/*
 * Applies a legacy EXT string, a sequence of bracketed key/value pairs, to a cell or to a property
 * map. Both resolveExtension forms parse the string with RegexManager, keep every pair under its
 * original key and match keys ignoring case. The cell form routes each known key to a private
 * setter that writes a shape setting. The map form stores the same conversions under plain
 * property names.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class LegacyTelbetixCellConverterExtension {

	public static void resolveExtension(TelbetixDataCell telbetixCell, String ext) throws Exception {

		// For example, [ACPMQL[3]][LINK[x]] gives the pairs ACPMQL=3 and LINK=x.
		Map<String, String> telbetixCellExtensionKeysValues = RegexManager.parseKeyValueBetweenBrackets(ext);

		for (Map.Entry<String, String> entry : telbetixCellExtensionKeysValues.entrySet()) {

			// The lower-cased key only picks the case below; the data map stores the key as
			// written, so ACPMQL and acpmql are stored separately but handled alike.
			String key = entry.getKey().toLowerCase();
			String value = entry.getValue();

			telbetixCell.getData().put(entry.getKey(), value);

			switch (key) {
			case "acpmql":
				acpMql(telbetixCell, value);
				continue;
			case "acpwtm":
				acpWtm(telbetixCell, value);
				continue;
			case "acpfrc":
				acpFrc(telbetixCell, value);
				continue;
			case "acpclr":
				acpClr(telbetixCell, value);
				continue;
			case "btnmap":
				btnMap(telbetixCell, value);
				continue;
			case "btntxt":
				btnTxt(telbetixCell, value);
				continue;
			case "descrmode":
				descrMode(telbetixCell, value);
				continue;
			case "inputmode":
				inputMode(telbetixCell, value);
				continue;
			case "imgwdt":
				imgWdt(telbetixCell, value);
				continue;
			case "imghgt":
				imgHgt(telbetixCell, value);
				continue;
			case "link":
				link(telbetixCell, value);
				continue;
			case "listdisplaymode":
				listDisplayMode(telbetixCell, value);
				continue;
			case "objcf":
				// objCf is the one known key written to the cell data map rather than to the shape
				// settings.
				simpleConvertion(telbetixCell, value, "objCf");
				continue;
			case "rtgmax":
				rtgMax(telbetixCell, value);
				continue;
			// Unknown keys are kept only in the data map.
			default:
				continue;
			}
		}
	}

	private static void btnTxt(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.LABEL, value);
	}

	private static void imgWdt(TelbetixDataCell telbetixCell, String value) throws Exception {
		// A bare number gets a pixel unit, so "120" becomes "120px", while "120px" and "50%" pass
		// unchanged.
		if (!value.endsWith("px") && !value.endsWith("%")) {
			value = value + "px";
		}
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.SIZE_X, value);
	}

	private static void imgHgt(TelbetixDataCell telbetixCell, String value) throws Exception {
		if (!value.endsWith("px") && !value.endsWith("%")) {
			value = value + "px";
		}
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.SIZE_Y, value);
	}

	private static void simpleConvertion(TelbetixDataCell telbetixCell, String value, String propertyName) {
		telbetixCell.getData().put(propertyName, value);
	}

	/**
	 * A non-numeric value throws NumberFormatException out of resolveExtension; pairs applied
	 * before it stay, and later pairs are not applied.
	 */
	private static void acpMql(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.MINIMUM_CHARS, Integer.parseInt(value));
	}

	private static void acpWtm(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.PLACEHOLDER, value);
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" give false.
	 */
	private static void acpFrc(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.ALLOW_INCONSISTENT_VALUES,
				Boolean.valueOf(value));
	}

	private static void acpClr(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.IS_CLEARABLE, Boolean.valueOf(value));
	}

	private static void descrMode(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.DISPLAY_MODE, value);
	}

	private static void listDisplayMode(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.LIST_DISPLAY_MODE, value);
	}

	/**
	 * The same parse rule as acpMql applies: a non-integer value throws.
	 */
	private static void rtgMax(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.MAX_VALUE, Integer.parseInt(value));
	}

	private static void link(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.LINK, value);
	}

	private static void btnMap(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.MAPPED_COMMAND_ID, value);
	}

	private static void inputMode(TelbetixDataCell telbetixCell, String value) throws Exception {
		telbetixCell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.INPUT_MODE, value);
	}

	/**
	 * The EXT attribute of a column or layout field as properties (the form the column and layout
	 * field converters take): every pair under its own key, and the known ones also under the
	 * property name they stand for, e.g. [ACPMQL[5]][BTNTXT[A]][IMGWDT[10]] adds minimumChars 5,
	 * label "A" and sizeX "10px".
	 */
	public static Map<String, Object> resolveExtension(String extension) {
		// This is a HashMap, so the order of the parsed pairs is not kept.
		Map<String, Object> result = new java.util.HashMap<>();
		for (Map.Entry<String, String> entry : RegexManager.parseKeyValueBetweenBrackets(extension).entrySet()) {
			String value = entry.getValue();
			result.put(entry.getKey(), value);
			// descrmode, inputmode and listdisplaymode have no case here, so they appear only
			// under their raw key.
			switch (entry.getKey().toLowerCase()) {
			case "acpmql" -> result.put("minimumChars", Integer.parseInt(value));
			case "acpwtm" -> result.put("placeholder", value);
			case "acpfrc" -> result.put("allowInconsistentValues", Boolean.valueOf(value));
			case "acpclr" -> result.put("isClearable", Boolean.valueOf(value));
			case "btntxt" -> result.put("label", value);
			// The same unit rule as imgWdt applies, so "10" becomes "10px".
			case "imgwdt" -> result.put("sizeX", value.endsWith("px") || value.endsWith("%") ? value : value + "px");
			case "imghgt" -> result.put("sizeY", value.endsWith("px") || value.endsWith("%") ? value : value + "px");
			case "link" -> result.put("link", value);
			case "objcf" -> result.put("objCf", value);
			case "btnmap" -> result.put("mappedCommandId", value);
			// parseInt throws on a non-integer, so no map is returned for that EXT string.
			case "rtgmax" -> result.put("maxValue", Integer.parseInt(value));
			default -> {
			}
			}
		}
		return result;
	}
}
