/*
 * Applies a legacy cell's bracketed key/value extension string to a TelbetixDataCell.
 * resolveExtension parses the string with RegexManager, lowercases each key and dispatches it to a
 * small private setter. Most setters write one shape-settings attribute on the cell, while objcf
 * goes into the cell's data map instead. Keys it does not recognise are skipped silently.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellShapeSettingsKeys;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class LegacyTelbetixCellConverterExtension {

	public static void resolveExtension(TelbetixDataCell cell, String extension) throws Exception {
		Map<String, String> extensions = RegexManager.parseKeyValueBetweenBrackets(extension);
		
		for(Map.Entry<String, String> entry : extensions.entrySet()) {
			// Keys are matched without regard to case by lowercasing them, so BtnTxt and BTNTXT
			// both reach btnTxt; values keep their case.
			String key = entry.getKey().toLowerCase();
			String value = entry.getValue();
			
			// There is no default branch, so an unknown key leaves the cell unchanged. If two keys
			// differ only in case, both are applied, and whichever comes later in the map's
			// iteration wins.
			switch(key) {
			case "btntxt":
				btnTxt(cell, value);
				break;
			case "imgwdt":
				imgWdt(cell, value);
				break;
			case "imghgt":
				imgHgt(cell, value);
				break;
			case "objcf":
				// objcf is the only key stored in the cell's data map, under the property name
				// objCf, rather than as a shape setting.
				simpleConvertion(cell, value, "objCf");
				break;
			case "acpmql":
				acpMql(cell, value);
				break;
			case "acpwtm":
				acpWtm(cell, value);
				break;
			case "acpfrc":
				acpFrc(cell, value);
				break;
			case "descrmode":
				descrMode(cell, value);
				break;
			case "listdisplaymode":
				listDisplayMode(cell, value);
				break;
			case "rtgmax":
				rtgMax(cell, value);
				break;
			}
		}
	}

	// | EXTENSIONS |
	private static void btnTxt(TelbetixDataCell cell, String value) throws Exception {
		cell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.LABEL, value);
	}
	
	private static void imgWdt(TelbetixDataCell cell, String value) throws Exception {
		// A size with no unit gets px appended: 120 becomes 120px, while 50% and 80px stay as they
		// are.
		if(!value.endsWith("px") && !value.endsWith("%"))
			value += "px";
		
		cell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.SIZE_X, value);
	}
	
	private static void imgHgt(TelbetixDataCell cell, String value) throws Exception {
		if(!value.endsWith("px") && !value.endsWith("%"))
			value += "px";
		
		cell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.SIZE_Y, value);
	}
	
	private static void simpleConvertion(TelbetixDataCell cell, String value, String propertyName) {
		cell.getData().put(propertyName, value);
	}

	private static void acpMql(TelbetixDataCell cell, String value) throws Exception {
		// parseInt throws NumberFormatException on text such as 3a. That exception leaves
		// resolveExtension, so keys already applied stay on the cell and the remaining keys are
		// not applied.
		cell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.MINIMUM_CHARS, Integer.parseInt(value));
	}

	private static void acpWtm(TelbetixDataCell cell, String value) throws Exception {
		cell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.PLACEHOLDER, value);
	}
	
	private static void acpFrc(TelbetixDataCell cell, String value) throws Exception {
		// Boolean.valueOf gives true only for true in any letter case; any other text, including
		// yes or 1, gives false.
		cell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.ALLOW_INCONSISTENT_VALUES, Boolean.valueOf(value));
	}
	
	private static void descrMode(TelbetixDataCell cell, String value) throws Exception {
		cell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.DISPLAY_MODE, value);
	}
	
	private static void listDisplayMode(TelbetixDataCell cell, String value) throws Exception {
		cell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.LIST_DISPLAY_MODE, value);
	}
	
	private static void rtgMax(TelbetixDataCell cell, String value) throws Exception {
		cell.setShapeSettingsAttribute(TelbetixDataCellShapeSettingsKeys.MAX_VALUE, Integer.parseInt(value));
	}
}
