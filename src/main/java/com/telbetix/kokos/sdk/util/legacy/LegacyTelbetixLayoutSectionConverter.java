/*
 * Turns the attributes of a legacy layout section line into a TelbetixLayoutSection. createArgs
 * copies the named attributes into an args object by exact, case-sensitive key. convert maps them
 * onto the section as style name, title and a size string, plus optional absolute position and
 * size, collapsibility and columns.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;

import java.util.Map;

public class LegacyTelbetixLayoutSectionConverter {
	public static TelbetixLayoutSection convert(String id, LegacyTelbetixLayoutSectionConverterArgs args) throws Exception {
		TelbetixLayoutSection section = new TelbetixLayoutSection();
		section.setId(id);

		section.setStyleName(args.getSty());
		section.setTitle(args.getTxt());

		String dim;
		// The size comes from Dim, then Top, then Left. For example, with no Dim and Top of 30,
		// dim is 30, which the next step turns into 30px.
		if (args.getDim() != null) {
			dim = args.getDim();
		} else {
			dim = args.getTop() != null ? args.getTop() : args.getLeft();
		}
		
		// Only values lacking a % or px suffix get px appended; if all three are null, the
		// section's dim is set to null.
		if (dim != null && !dim.endsWith("%") && !dim.endsWith("px")) {
			dim += "px";
		}
		section.setDim(dim);

		// Empty strings are skipped, but blank or non-numeric text such as 10a makes parseInt
		// throw NumberFormatException out of convert.
		if ( args.getCol() != null && !args.getCol().isEmpty()) {
			section.setAbsoluteColumn(Integer.parseInt(args.getCol()));
		}
		if ( args.getRow() != null && !args.getRow().isEmpty()) {
			section.setAbsoluteRow(Integer.parseInt(args.getRow()));
		}
		if ( args.getWid() != null && !args.getWid().isEmpty()) {
			section.setAbsoluteWidth(Integer.parseInt(args.getWid()));
		}
		if ( args.getHei() != null && !args.getHei().isEmpty()) {
			section.setAbsoluteHeight(Integer.parseInt(args.getHei()));
		}
		if ( args.getCollapsible() != null && !args.getCollapsible().isEmpty()) {
			// Collapsible is true only for Yes in any case; any other non-empty text sets false.
			section.setCollapsible(args.getCollapsible().equalsIgnoreCase("Yes"));
		}
		if ( args.getColumns() != null && !args.getColumns().isEmpty()) {
			section.setColumns(args.getColumns());
		}

		return section;
	}

	/**
	 * The section arguments from the attributes of a section line (Sty, Txt, Dim, Top, Left, Col,
	 * Row, Wid, Hei, Collapsible, Columns).
	 */
	public static LegacyTelbetixLayoutSectionConverterArgs createArgs(Map<String, String> attributes) {
		// A missing attribute leaves its field null, and convert checks each field for null before
		// using it.
		LegacyTelbetixLayoutSectionConverterArgs args = new LegacyTelbetixLayoutSectionConverterArgs();
		args.setSty(attributes.get("Sty"));
		args.setTxt(attributes.get("Txt"));
		args.setDim(attributes.get("Dim"));
		args.setTop(attributes.get("Top"));
		args.setLeft(attributes.get("Left"));
		args.setCol(attributes.get("Col"));
		args.setRow(attributes.get("Row"));
		args.setWid(attributes.get("Wid"));
		args.setHei(attributes.get("Hei"));
		args.setCollapsible(attributes.get("Collapsible"));
		args.setColumns(attributes.get("Columns"));
		return args;
	}
}
