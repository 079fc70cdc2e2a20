/*
 * Copies a table Column into a TelbetixColumnDTO field by field and back again. On the way out two
 * fields are filtered: the canonical form is kept only when it holds something other than blanks
 * or a lone semicolon, and the tooltip is copied only when true, so otherwise the DTO keeps its
 * own default. convertBack copies every field without filtering, including whatever tooltip and
 * canonical form the DTO holds.
 */
package com.telbetix.service.dto.converter;

import com.telbetix.service.dto.table.TelbetixColumnDTO;

import it.zenviro.transformer.table.Column;

import org.apache.commons.lang.StringUtils;

public class TelbetixColumn2DTOConverter {

	public TelbetixColumnDTO convert(Column column) {
		TelbetixColumnDTO columnDTO = new TelbetixColumnDTO();
		columnDTO.setCode(column.getCode());
		columnDTO.setText(column.getText());
		columnDTO.setLun(column.getLun());
		columnDTO.setFill(column.getFill());
		columnDTO.setDpy(column.getDpy());
		columnDTO.setTip(column.getTip());
		columnDTO.setAut(column.getAut());
		columnDTO.seteTxt(column.getETxt());
		columnDTO.setGrp(column.getGrp());
		columnDTO.setOgg(column.getOgg());
		columnDTO.setIO(column.getIO());
		columnDTO.setGrp(column.getGrp());
		columnDTO.setExtension(column.getExtension());
		columnDTO.setFormula(column.getFormula());
		columnDTO.setTfk(column.getTfk());
		columnDTO.setPfk(column.getPfk());
		columnDTO.setSfk(column.getSfk());
		columnDTO.setCmp(column.getCmp());
		columnDTO.setGraphComp(column.getGraphComp());
		String cf = column.getCanonicalForm();
		// For example, null, "" and "  " fail isNotBlank, " ; " trims to ";" and is also dropped,
		// while "A;B" is copied unchanged.
		if(StringUtils.isNotBlank(cf) && !cf.trim().equals(";")) {
			columnDTO.setCanonicalForm(cf);
		}
		columnDTO.setOavCanonicalForm(column.getOavCanonicalForm());
		// A false tooltip is never written, leaving the DTO field at its default value.
		if (column.getTooltip() == true) {
			columnDTO.setTooltip(column.getTooltip());
		}
		return columnDTO;
	}

	public Column convertBack(TelbetixColumnDTO columnDTO) {
		Column column = new Column();
		column.setCode(columnDTO.getCode());
		column.setText(columnDTO.getText());
		column.setLun(columnDTO.getLun());
		column.setFill(columnDTO.getFill());
		column.setDpy(columnDTO.getDpy());
		column.setTip(columnDTO.getTip());
		column.setAut(columnDTO.getAut());
		column.setETxt((columnDTO.geteTxt()));
		column.setGrp(columnDTO.getGrp());
		column.setOgg(columnDTO.getOgg());
		column.setIO(columnDTO.getIO());
		column.setGrp(columnDTO.getGrp());
		column.setExtension(columnDTO.getExtension());
		column.setFormula(columnDTO.getFormula());
		column.setTfk(columnDTO.getTfk());
		column.setPfk(columnDTO.getPfk());
		column.setSfk(columnDTO.getSfk());
		column.setCmp(columnDTO.getCmp());
		column.setGraphComp(columnDTO.getGraphComp());
		column.setCanonicalForm(columnDTO.getCanonicalForm());
		column.setOavCanonicalForm(columnDTO.getOavCanonicalForm());
		column.setTooltip(columnDTO.getTooltip());
		return column;
	}

}
