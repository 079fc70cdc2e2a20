/*
 * Converts an input panel's values and configuration into a one-row Telbetix data table.
 * adaptToDataDataset builds the columns from the configured fields. It then copies the optional
 * layout tree onto the row, using the recursive section mapper and the field-content mapper. Last,
 * it builds one cell per data field by merging that field's value with the presentation settings
 * from its configured field. The class keeps no state, so calls need no set order.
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

/**
 * Package-private and without fields, so each call works only on its two arguments and may run for
 * many panels in turn.
 */
class InputPanelAdapterService {

    /**
     * The result always holds exactly one row, built from the data fields, plus one column per
     * configured field.
     */
    public TelbetixDataTable adaptToDataDataset(InputPanelData data, InputPanelConfiguration configuration) {
        TelbetixDataTableBuilder builder = TelbetixDataTableBuilder.builder();
        // Columns come from every configured field, even those with no entry in data, while cells
        // below come only from data fields. So a configured field with no data gets a column but
        // no cell.
        List<TelbetixDataColumn> columns = mapToDataColumns(configuration);
        TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
        InputPanelLayout layout = configuration.getLayout();
        // With no layout the row is built without one. A non-null layout must return a non-null
        // section list, since getSections() is streamed directly.
        if (layout != null) {
            TelbetixLayoutBuilder layoutBuilder = TelbetixLayoutBuilder.builder();
            layoutBuilder.horizontal(layout.isHorizontal());
            layoutBuilder.sectionsType(layout.getSectionsType());
            layoutBuilder.sections(
                layout.getSections().stream().map(this::_mapLayoutSection).collect(Collectors.toList())
            );
            // build() hands back the builder's own layout, so the absolute flag set below still
            // reaches the layout on the row.
            rowBuilder.layout(layoutBuilder.build());

            if (layout.isAbsolute()) {
                layoutBuilder.absolute(layout.isAbsolute());
            }
        }
        // Cells follow the order of the data fields, not of the configuration; every data field
        // name must also have a configured cell, else the field lookup below is null.
        for (String oavName : data.getFields().keySet()) {
            // The value object must be non-null for every key, because getValue() is called on it
            // without a check.
            InputPanelFieldData value = data.getFields().get(oavName);
            InputPanelField field = configuration.getCell(oavName);
            // A non-null value is turned to text with toString, so an Integer 42 becomes "42". A
            // null value stays null instead of becoming the string "null".
            TelbetixDataCellBuilder cellBuilder = TelbetixDataCellBuilder
                .builder()
                .value(value.getValue() == null ? null : value.getValue().toString())
                .obj(field.getObj())
                .options(field.getOptions())
                .icon(field.getIcon())
                .editable(field.isEditable())
                .mandatory(field.isMandatory())
                .shape(field.getShape())
                .fun(field.getFun())
                .data(field.getData())
                .decode(field.getDecode());
            // A setting the cell builder rejects is dropped silently, so one bad input setting
            // never stops the cell from being built.
            field
                .getInputSettings()
                .entrySet()
                .stream()
                .forEach(entry -> {
                    try {
                        cellBuilder.inputSettingsAttribute(entry.getKey(), entry.getValue());
                    } catch (Exception e) {}
                });
            TelbetixDataCell cell = cellBuilder.build();
            // The cell is stored under the same key that was used to find its configured field,
            // which ties the two together.
            rowBuilder.cell(oavName, cell);
        }
        // Columns and the single row are set only after the loop, so the row built here already
        // carries every cell added above.
        builder.columns(columns);
        builder.row(rowBuilder.build());

        return builder.build();
    }

    /**
     * Columns keep the insertion order of the LinkedHashMap, so their order in the table matches
     * the configuration order.
     */
    private List<TelbetixDataColumn> mapToDataColumns(InputPanelConfiguration configuration) {
        // Only the map's values are used and its keys are ignored; each column takes its name from
        // the field's own getName().
        LinkedHashMap<String, InputPanelField> fields = configuration.getFields();
        return fields
            .values()
            .stream()
            .map(value ->
                TelbetixDataColumnBuilder
                    .builder()
                    .name(value.getName())
                    .title(value.getTitle())
                    .visible(value.isVisible())
                    .helper(value.getHelper())
                    .build()
            )
            .collect(Collectors.toList());
    }

    /**
     * Child sections are mapped by this same method, so nesting of any depth is copied in full.
     */
    private TelbetixLayoutSection _mapLayoutSection(InputPanelLayoutSection section) {
        // Each section maps its content list through the field mapper and its child sections
        // through itself. Recursion stops at a section whose child list is empty. Both
        // getContent() and getSections() must be non-null, since both are streamed directly.
        return TelbetixLayoutSectionBuilder
            .builder()
            .id(section.getId())
            .dim(section.getDim())
            .horizontal(section.isHorizontal())
            .sectionsType(section.getSectionsType())
            .layoutAttributes(section.getLayoutAttributes())
            .gridCols(section.getGridCols())
            .gridRows(section.getGridRows())
            .icon(section.getIcon())
            .gap(section.getGap())
            .title(section.getTitle())
            .contents(
                section
                    .getContent()
                    .stream()
                    .map(this::_mapLayoutFieldContent)
                    .collect(Collectors.toList())
            )
            .sections(section.getSections().stream().map(this::_mapLayoutSection).collect(Collectors.toList()))
            .absoluteColumn(section.getAbsoluteColumn())
            .absoluteRow(section.getAbsoluteRow())
            .absoluteWidth(section.getAbsoluteWidth())
            .absoluteHeight(section.getAbsoluteHeight())
            .build();
    }

    /**
     * Copies one field's id, layout attributes, grid placement (span, start and end for columns
     * and rows) and absolute position one-to-one, adding no checks or defaults.
     */
    private TelbetixLayoutField _mapLayoutFieldContent(InputPanelLayoutField content) {
        return TelbetixLayoutFieldBuilder
            .builder()
            .id(content.getId())
            .layoutAttributes(content.getLayoutAttributes())
            .colSpan(content.getColSpan())
            .colStart(content.getColStart())
            .colEnd(content.getColEnd())
            .rowSpan(content.getRowSpan())
            .rowStart(content.getRowStart())
            .rowEnd(content.getRowEnd())
            .absoluteColumn(content.getAbsoluteColumn())
            .absoluteRow(content.getAbsoluteRow())
            .absoluteLength(content.getAbsoluteLength())
            .build();
    }
}
