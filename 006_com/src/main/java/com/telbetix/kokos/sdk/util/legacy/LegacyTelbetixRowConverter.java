/*
 * Converts a legacy row into a TelbetixDataRow of converted cells, and back. The input is
 * per-column values, override texts and converter args, each keyed by column id. Cells are visited
 * in cellValues' iteration order, and state carries from one cell to the next. A G cell's
 * reference style reaches itself and the following cell, or every later cell when propagation is
 * on. An M cell's editable flag reaches itself and the next cell, and may set an editable default
 * for later cells. This state is written into each cell's args before LegacyTelbetixCellConverter
 * converts it.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixCell;
import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LegacyTelbetixRowConverter {
	
	// | CONVERTERS |
	// KEY -> COMPONENT ID | VALUE -> CELL VALUE 
	public static TelbetixDataRow convert(Map<String, String> cellValues, Map<String, String> cellOverrideValues, Map<String, LegacyTelbetixCellConverterArgs> argsMap) throws Exception {
		TelbetixDataRow row = new TelbetixDataRow();
		
		// Reference style state set by G cells and carried across iterations.
		Map<String, String> referenceStyle = null;
		String referenceStyleName = null;
		boolean cellGFlag = false;
		boolean cellGPropagationFlag = false;
		
		// Editable state set by M cells and carried across iterations.
		boolean editable = false;
		boolean cellMFlag = false;
		boolean hasCellMFlag = false;
		boolean doNotPropagate = false;
		boolean cellMPropagationFlag = false;
		
		for(Map.Entry<String, String> cellValuesEntry : cellValues.entrySet()) {
			String cellValue = cellValuesEntry.getValue();
			String cellOverrideValue = cellOverrideValues.get(cellValuesEntry.getKey());
			// argsMap must hold an entry for every key of cellValues, because cellArgs is
			// dereferenced without a null check.
			LegacyTelbetixCellConverterArgs cellArgs = argsMap.get(cellValuesEntry.getKey());
			
			// RESET REFERENCE G CELL STYLE
			if (!(cellGPropagationFlag || cellGFlag)) {
				referenceStyle = null;
				referenceStyleName = null;
			}
			
			// RESET REFERENCE M CELL FLAG
			if (cellMFlag) {
				cellMFlag = false;
			} else {
				editable = cellMPropagationFlag;
			}
			
			// hasCellMFlag is handed over before this cell's own M check, so each cell sees the
			// value left by earlier cells.
			cellArgs.setHasCellMFlag(hasCellMFlag);
			
			// RESET REFERENCE M CELL PROPAGATION FLAG
			if (doNotPropagate) {
				hasCellMFlag = false;
				doNotPropagate = false;
			}
			
			if(cellArgs.getIo() != null) {
				// REFERENCE M CELL PROPAGATION
				if(cellArgs.getIo().equalsIgnoreCase(LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO.M.name())) {
					cellMFlag = true;
					hasCellMFlag = (cellValue.length() == 1 && (cellValue.startsWith("0") || cellValue.startsWith("1"))) ||
							(cellValue.length() == 2 && (cellValue.startsWith("0") || cellValue.startsWith("1")) && cellValue.endsWith("0") || cellValue.endsWith("1"));
					// A value starting with 0 makes this cell and the next one editable, e.g. 01
					// yields true for both.
					editable = cellValue.startsWith("0");
					doNotPropagate = cellValue.trim().length() == 1;
					// A two-character code ending in 0 turns on the default editable value for
					// later cells, until another M cell recomputes it.
					cellMPropagationFlag = cellValue.trim().length() == 2 && cellValue.endsWith("0");
				}
				
				// REFERENCE G CELL PROPAGATION
				if(cellArgs.getIo().equalsIgnoreCase(LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO.G.name())) {
					cellGFlag = true;
					cellGPropagationFlag = false;
					
					// A G value takes one of three forms. A *-prefixed name found in
					// LegacyGCellDictionary selects a predefined style. A five-character value
					// ending in 0 or 1 builds a style from its first four characters, with a final
					// 1 turning propagation on. Otherwise the value is parsed as bracketed
					// attributes, using S as the style name and C=yes for propagation, or it is
					// taken whole as a style name.
					if (cellValue.startsWith("*") && LegacyGCellDictionary.values.containsKey(cellValue)) {
						referenceStyle = LegacyGCellDictionary.values.get(cellValue);
					} else if (cellValue.length() == 5 && (cellValue.endsWith("0") || cellValue.endsWith("1"))) {
						referenceStyle = LegacyGCellDictionary.createReferenceStyle(cellValue.substring(0, 4));
						if (cellValue.endsWith("1")) {
							cellGPropagationFlag = true;
						}
					} else {
						Map<String, String> styleNameAttributes = RegexManager.parseKeyValueBetweenBrackets(cellValue);
						if (styleNameAttributes.containsKey("S")) {
							referenceStyleName = styleNameAttributes.get("S");
							cellGPropagationFlag = styleNameAttributes.get("C") != null && styleNameAttributes.get("C").equalsIgnoreCase("yes");
						} else {
							referenceStyleName = cellValue;
						}
						
						// A blank G value clears both G flags, so the next cell starts with no
						// reference style.
						if (cellValue.isBlank()) {
							cellGFlag = false;
							cellGPropagationFlag = false;
						}
					}
				} else if (!cellMFlag) {
					cellGFlag = false;
				}
			}
			
			cellArgs.setForceEditable(editable);
			cellArgs.setReferenceStyle(referenceStyle);
			cellArgs.setReferenceStyleName(referenceStyleName);
			// Every cell receives the full value map of the row, not only its own value.
			cellArgs.setReferenceCellValues(cellValues);
			
			row.getCells().put(cellValuesEntry.getKey(), LegacyTelbetixCellConverter.convert(cellValue, cellOverrideValue, cellArgs));
		}
		
		return row;
		
	}
	
	@Deprecated
	public static TelbetixDataRow convert(TelbetixRow legacyRow, List<TelbetixColumn> columnList) throws Exception {
		// LinkedHashMap keeps the column list's order, which the stateful forward convert relies
		// on for G and M propagation.
		Map<String, String> cellValues = new LinkedHashMap<>();
		Map<String, String> cellOverrideValues = new LinkedHashMap<>();
		Map<String, LegacyTelbetixCellConverterArgs> argsMap = new LinkedHashMap<>(); 
		 
		for(TelbetixColumn col : columnList) {
			// Columns absent from the legacy row are skipped entirely and get neither a value nor
			// args.
			if(legacyRow.getFields() != null && legacyRow.getFields().containsKey(col.getCode())) {
				TelbetixCell legacyCell = legacyRow.getFields().get(col.getCode());
				cellValues.put(col.getCode(), legacyCell.getTelbetixObject().getCode());
				cellOverrideValues.put(col.getCode(), legacyCell.getTelbetixObject().getText());
				
				LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();
				// A null io becomes an empty string, and separators are fixed to . for decimals
				// and , for grouping.
				args.setIo( col.getIo() != null ? col.getIo() : "");
				args.setDecimalSeparator(".");
				args.setGroupingSeparator(",");
				args.setOgg(col.getOgg());
				args.setCmp(col.getCmp());
				args.setExt(col.getExtension());
				args.setExec(legacyCell.getTelbetixObject().getExec());
				args.setIcon(legacyCell.getTelbetixObject().getI());
				argsMap.put(col.getCode(), args);
			}
		}

		return convert(cellValues, cellOverrideValues, argsMap);
	}
	
	public static TelbetixRow convertBack(TelbetixDataRow row, List<TelbetixDataColumn> columnList) {
		TelbetixRow legacyRow = new TelbetixRow();
		for(TelbetixDataColumn col : columnList) {
			// A column with no cell in the row passes a null cell to the cell converter's
			// convertBack.
			TelbetixDataCell cell = row.getCells().get(col.getName());
			legacyRow.getFields().put(col.getName(), LegacyTelbetixCellConverter.convertBack(cell, col.getName()));
		}
		return legacyRow;
	}
}
