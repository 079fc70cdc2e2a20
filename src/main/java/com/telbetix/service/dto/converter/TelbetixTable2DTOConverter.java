/*
 * Converts a TelbetixTable to a TelbetixTableDTO and back, passing each column to
 * TelbetixColumn2DTOConverter, each row to TelbetixRow2DTOConverter, setup to Setup2DTOConverter
 * and the popup tree to TelbetixTreeNode2DTOConverter, while messages and actions go through the
 * inherited convertMessages and convertAction helpers and their convertBack counterparts. Both
 * directions handle columns first, then rows, then the common parts. Variables are carried only
 * when non-empty, and the popup only when it holds a tree node.
 */
package com.telbetix.service.dto.converter;

import com.telbetix.service.dto.UIPopupDTO;
import com.telbetix.service.dto.VariablesDTO;
import com.telbetix.service.dto.table.TelbetixColumnDTO;
import com.telbetix.service.dto.table.TelbetixRowDTO;
import com.telbetix.service.dto.table.TelbetixTableDTO;

import it.zenviro.loocup.connector.reader.UIPopup;
import com.telbetix.kokos.utils.xml.setup.TelbetixVariables;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.TelbetixTableImpl;

import java.util.LinkedList;
import java.util.List;

public class TelbetixTable2DTOConverter extends Telbetix2DTODataStructureConverter<TelbetixTable, TelbetixTableDTO> {

	@Override
	public TelbetixTableDTO convert(TelbetixTable telbetixTable) {
		TelbetixTableDTO telbetixTableDTO = new TelbetixTableDTO();

		// Column
		TelbetixColumn2DTOConverter telbetixColumn2DTOConverter = new TelbetixColumn2DTOConverter();
		List<TelbetixColumnDTO> columnsDTO = new LinkedList<TelbetixColumnDTO>();
		// Columns keep their source order here; convertBack instead keys them by code, so two
		// columns sharing a code end up as the last one.
		for (Column column : telbetixTable.getColumns()) {
			TelbetixColumnDTO columnDTO = telbetixColumn2DTOConverter.convert(column);
			columnsDTO.add(columnDTO);
		}
		telbetixTableDTO.setColumns(columnsDTO);

		// Row
		TelbetixRow2DTOConverter telbetixRow2DTOConverter = new TelbetixRow2DTOConverter();
		List<Row> rows = telbetixTable.getRows();
		for (Row row : rows) {
			TelbetixRowDTO rowDTO = telbetixRow2DTOConverter.convert(row);
			// Only a true flag is written; a selectable row leaves the DTO value at its default.
			if(row.isUnselectable()) {
				rowDTO.setUnselectable(true);
			}
			// Rows are appended to the list the new DTO returns from getRows, so that list must
			// already exist and accept additions.
			telbetixTableDTO.getRows().add(rowDTO);
		}

		// COMMON
		telbetixTableDTO.setMessages(convertMessages(telbetixTable.getMessages()));
		telbetixTableDTO.setActions(convertAction(telbetixTable.getActions()));
		Setup2DTOConverter setupConverter = new Setup2DTOConverter();
		telbetixTableDTO.setSetup(setupConverter.convert(telbetixTable.getSetup()));
		// Empty variables are dropped, leaving the DTO field null rather than holding three empty
		// lists.
		if (telbetixTable.getVariables() != null && !telbetixTable.getVariables().isEmpty()) {
			VariablesDTO varDto = new VariablesDTO(telbetixTable.getVariables());
			telbetixTableDTO.setVariables(varDto);
		}
		if (telbetixTable.getUIPopup() != null && telbetixTable.getUIPopup().getTelbetixTreeNode() != null) {
			TelbetixTreeNode2DTOConverter treeConverter = new TelbetixTreeNode2DTOConverter();
			// Only the tree node is carried over, placed in a new UIPopupDTO.
			telbetixTableDTO.setUiPopup(new UIPopupDTO());
			telbetixTableDTO.getUiPopup().setTelbetixTreeNode(treeConverter.convert(telbetixTable.getUIPopup().getTelbetixTreeNode()));
		}

		return telbetixTableDTO;
	}

	@Override
	public TelbetixTable convertBack(TelbetixTableDTO telbetixTableDTO) {
		TelbetixTableImpl telbetixTable = new TelbetixTableImpl();

		// Column
		TelbetixColumn2DTOConverter telbetixColumn2DTOConverter = new TelbetixColumn2DTOConverter();
		for (TelbetixColumnDTO columnDTO : telbetixTableDTO.getColumns()) {
			Column column = telbetixColumn2DTOConverter.convertBack(columnDTO);
			telbetixTable.getColumnsMap().put(column.getCode(), column);
		}

		// Row
		TelbetixRow2DTOConverter telbetixRow2DTOConverter = new TelbetixRow2DTOConverter();
		List<TelbetixRowDTO> rowsDTO = telbetixTableDTO.getRows();
		for (TelbetixRowDTO rowDTO : rowsDTO) {
			Row r = new Row(telbetixRow2DTOConverter.convertBack2(rowDTO), true);
			// A null flag in the DTO, such as a row written without one, counts as false.
			r.setUnselectable(rowDTO.getUnselectable() != null && rowDTO.getUnselectable());
			telbetixTable.addRow(r);
		}

		// COMMON
		telbetixTable.setMessages(convertMessagesBack(telbetixTableDTO.getMessages()));
		telbetixTable.setActions(convertActionsBack(telbetixTableDTO.getActions()));
		Setup2DTOConverter setupConverter = new Setup2DTOConverter();
		telbetixTable.setSetup(setupConverter.convertBack(telbetixTableDTO.getSetup()));
		if (telbetixTableDTO.getVariables() != null && !telbetixTableDTO.getVariables().isEmpty()) {
			// An existing variables object on the new table is reused; otherwise one is created
			// before the three lists are set, and since the DTO getters never return null each
			// list is at worst empty.
			if (telbetixTable.getVariables() == null) {
				telbetixTable.setVariables(new TelbetixVariables());
			}
			telbetixTable.getVariables().setSchExpressions(telbetixTableDTO.getVariables().getSchExpressions());
			telbetixTable.getVariables().setSscExpressions(telbetixTableDTO.getVariables().getSscExpressions());
			telbetixTable.getVariables().setComExpressions(telbetixTableDTO.getVariables().getComExpressions());
		}
		if (telbetixTableDTO.getUiPopup() != null && telbetixTableDTO.getUiPopup().getTelbetixTreeNode() != null) {
			TelbetixTreeNode2DTOConverter treeConverter = new TelbetixTreeNode2DTOConverter();
			telbetixTable.setUIPopup(new UIPopup());
			telbetixTable.getUIPopup().setTelbetixTreeNode(treeConverter.convertBack(telbetixTableDTO.getUiPopup().getTelbetixTreeNode()));
		}

		return telbetixTable;
	}

}
