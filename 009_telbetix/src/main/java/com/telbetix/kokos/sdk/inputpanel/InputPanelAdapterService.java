/*
 * Turns an input panel's configuration and its current field values into a single-row
 * TelbetixDataTable. adaptToDataDataset builds the columns from the configured fields and converts
 * the optional layout into a TelbetixLayout; the two private helpers map the nested sections and
 * their fields recursively. It then adds one cell per data field, taking the value from the data
 * and the other settings from the matching configured field. The class keeps no state, so calls
 * are independent.
 */
package com.telbetix.kokos.sdk.inputpanel;

import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelConfiguration;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelData;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelField;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelFieldData;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelLayout;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelLayoutField;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelLayoutSection;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataTableBuilder;
import com.telbetix.kokos.sdk.util.TelbetixLayoutBuilder;
import com.telbetix.kokos.sdk.util.TelbetixLayoutFieldBuilder;
import com.telbetix.kokos.sdk.util.TelbetixLayoutSectionBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

class InputPanelAdapterService {

	/**
	 * Returns a table with exactly one row. That row holds the layout, when there is one, and a
	 * cell keyed by each OAV name in data, whose settings come from the configured field of that
	 * name.
	 */
	public TelbetixDataTable adaptToDataDataset(InputPanelData data, InputPanelConfiguration configuration) {

		TelbetixDataTableBuilder builder = TelbetixDataTableBuilder.builder();

		List<TelbetixDataColumn> columns = this.mapToDataColumns(configuration);

		TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();

		InputPanelLayout layout = configuration.getLayout();

		if (layout != null) {
			TelbetixLayoutBuilder layoutBuilder = TelbetixLayoutBuilder.builder();
			layoutBuilder.horizontal(layout.isHorizontal());
			layoutBuilder.sectionsType(layout.getSectionsType());

			// Top-level sections keep their list order, and each is mapped by _mapLayoutSection,
			// which also descends into its child sections.
			layoutBuilder.sections(layout.getSections().stream().map(this::_mapLayoutSection)
					.collect(Collectors.toList()));

			rowBuilder.layout(layoutBuilder.build());

			if (layout.isAbsolute()) {
				layoutBuilder.absolute(layout.isAbsolute());
			}
		}

		// Cells follow the iteration order of data's field map, while the column order comes from
		// configuration.getFields().
		for (String oavName : data.getFields().keySet()) {
			InputPanelFieldData value = data.getFields().get(oavName);
			InputPanelField field = configuration.getCell(oavName);
			// A null value stays null, and any other value becomes its toString() text, so a
			// number 5 is stored as "5".
			TelbetixDataCellBuilder cellBuilder = TelbetixDataCellBuilder.builder().value(value.getValue() == null ? null : value.getValue().toString()).obj(field.getObj())
			        .options(field.getOptions()).icon(field.getIcon()).editable(field.isEditable())
			        .mandatory(field.isMandatory()).shape(field.getShape()).fun(field.getFun())
			        .data(field.getData());
			
			// Input settings are copied one entry at a time, and an exception thrown while adding
			// an entry is discarded so the remaining entries are still copied.
			field.getInputSettings().entrySet().stream().forEach(e-> {try {cellBuilder.inputSettingsAttribute(e.getKey(), e.getValue());} catch (Exception ee) {}});
			
			TelbetixDataCell cell = cellBuilder.build();
			rowBuilder.cell(oavName, cell);

		}

		builder.columns(columns);
		builder.row(rowBuilder.build());

		return builder.build();

	}

	/**
	 * Gives one column per configured field, in the LinkedHashMap's insertion order, carrying
	 * name, title, visibility and helper.
	 */
	private List<TelbetixDataColumn> mapToDataColumns(InputPanelConfiguration configuration) {
		LinkedHashMap<String, InputPanelField> fields = configuration.getFields();
		return fields.values().stream().map(value -> {
			return TelbetixDataColumnBuilder.builder().name(value.getName()).title(value.getTitle())
			        .visible(value.isVisible()).helper(value.getHelper()).build();
		}).collect(Collectors.toList());
	}

	/**
	 * Calls itself for every child section, so a section tree of any depth is copied into the same
	 * shape, while field contents go through _mapLayoutFieldContent.
	 */
	private TelbetixLayoutSection _mapLayoutSection(InputPanelLayoutSection section) {
		return TelbetixLayoutSectionBuilder.builder().id(section.getId()).dim(section.getDim())
		        .horizontal(section.isHorizontal()).sectionsType(section.getSectionsType())
		        .layoutAttributes(section.getLayoutAttributes()).gridCols(section.getGridCols())
		        .gridRows(section.getGridRows()).icon(section.getIcon()).gap(section.getGap())
		        .title(section.getTitle())
		        .contents(section.getContent().stream().map(this::_mapLayoutFieldContent)
		                .collect(Collectors.toList()))
		        .sections(section.getSections().stream().map(this::_mapLayoutSection).collect(Collectors.toList()))
		        .absoluteColumn(section.getAbsoluteColumn()).absoluteRow(section.getAbsoluteRow())
		        .absoluteWidth(section.getAbsoluteWidth()).absoluteHeight(section.getAbsoluteHeight()).build();

	}

	/**
	 * Copies the id, layout attributes, grid span/start/end numbers and absolute column, row and
	 * length onto a new layout field.
	 */
	private TelbetixLayoutField _mapLayoutFieldContent(InputPanelLayoutField content) {
		return TelbetixLayoutFieldBuilder.builder().id(content.getId()).layoutAttributes(content.getLayoutAttributes())
		        .colSpan(content.getColSpan()).colStart(content.getColStart()).colEnd(content.getColEnd())
		        .rowSpan(content.getRowSpan()).rowStart(content.getRowStart()).rowEnd(content.getRowEnd())
		        .absoluteColumn(content.getAbsoluteColumn()).absoluteRow(content.getAbsoluteRow())
		        .absoluteLength(content.getAbsoluteLength()).build();
	}

}
