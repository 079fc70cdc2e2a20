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
 * Utility service to adapt the structure of a {@link InputPanelConfiguration} and a {@link InputPanelData} to build a {@link TelbetixDataTable}.
 * A {@link TelbetixDataTable} contains one row and the column definitions used to populate the fields called value.
 */
class InputPanelAdapterService {

    /**
     * Adapt the structure of a {@link InputPanelConfiguration} and a {@link InputPanelData} to build a {@link TelbetixDataTable}.
     * @param inputPanelData a {@link InputPanelData} instance.
     * @param inputPanelConfiguration a {@link InputPanelConfiguration} instance.
     * @return a {@link TelbetixDataTable} instance.
     */
    public TelbetixDataTable adaptToDataDataset(final InputPanelData inputPanelData, final InputPanelConfiguration inputPanelConfiguration) {
        // One data table is always built, with exactly one row; every field of the panel data
        // becomes a cell of that row, keyed by its name.
        final TelbetixDataTableBuilder telbetixDataTableBuilder = TelbetixDataTableBuilder.builder();
        // Columns
        final List<TelbetixDataColumn> columns = mapToDataColumns(inputPanelConfiguration);
        // Row
        final TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
        // Layout
        final InputPanelLayout inputPanelLayout = inputPanelConfiguration.getLayout();
        // When the configuration has no layout, the row is built without a layout and the panel
        // falls back to whatever default the consumer applies.
        if (inputPanelLayout != null) {
            TelbetixLayoutBuilder telbetixLayoutBuilder = TelbetixLayoutBuilder.builder();
            telbetixLayoutBuilder.horizontal(inputPanelLayout.isHorizontal());
            telbetixLayoutBuilder.sectionsType(inputPanelLayout.getSectionsType());
            // Sections are mapped recursively through _mapLayoutSection, so nested sections keep
            // their tree shape; a null section list here throws.
            telbetixLayoutBuilder.sections(inputPanelLayout.getSections().stream().map(this::_mapLayoutSection).collect(Collectors.toList()));
            // build() hands back the builder's own layout, so the flag set below still reaches the
            // layout already passed to the row.
            rowBuilder.layout(telbetixLayoutBuilder.build());
            // The absolute flag is only written when true; a false value leaves the builder
            // default untouched.
            if (inputPanelLayout.isAbsolute()) {
                telbetixLayoutBuilder.absolute(inputPanelLayout.isAbsolute());
            }
        }
        // Fields
        for (String oavName : inputPanelData.getFields().keySet()) {
            // Iteration follows the data's key set, so the cell order matches the data, not the
            // configuration column order.
            final InputPanelFieldData inputPanelFieldData = inputPanelData.getFields().get(oavName);
            // Every field name present in the data must also be configured: a missing
            // configuration returns null here and the next lines throw a NullPointerException.
            final InputPanelField inputPanelField = inputPanelConfiguration.getCell(oavName);
            // The value is stored as text through toString, and a null value stays null instead of
            // becoming the string "null".
            final TelbetixDataCellBuilder telbetixDataCellBuilder = TelbetixDataCellBuilder.builder()
                    .value(inputPanelFieldData.getValue() == null ? null : inputPanelFieldData.getValue().toString())
                    .obj(inputPanelField.getObj())
                    .options(inputPanelField.getOptions())
                    .icon(inputPanelField.getIcon())
                    .editable(inputPanelField.isEditable())
                    .mandatory(inputPanelField.isMandatory())
                    .shape(inputPanelField.getShape())
                    .fun(inputPanelField.getFun())
                    .data(inputPanelField.getData());
            // Each input setting is copied one by one so that a single rejected entry does not
            // stop the others.
            inputPanelField.getInputSettings().entrySet().stream().forEach(entry -> {
                try {
                    // Any exception thrown for one setting is swallowed and that setting is
                    // dropped without notice.
                    telbetixDataCellBuilder.inputSettingsAttribute(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    //Silence is gold
                }
            });
            // Fields that are configured but absent from the data still get a column but no cell
            // in the row.
            final TelbetixDataCell dataCell = telbetixDataCellBuilder.build();
            rowBuilder.cell(oavName, dataCell);
        }
        // Adding columns and row to output dataset
        telbetixDataTableBuilder.columns(columns);
        // The single row is added after the columns, so the table always has one row, even when
        // the data has no fields.
        telbetixDataTableBuilder.row(rowBuilder.build());
        return telbetixDataTableBuilder.build();
    }

    /**
     * Map the {@link InputPanelConfiguration} to a list of {@link TelbetixDataColumn}.
     * @param inputPanelConfiguration a {@link InputPanelConfiguration} instance.
     * @return a list of {@link TelbetixDataColumn} instances.
     */
    private List<TelbetixDataColumn> mapToDataColumns(final InputPanelConfiguration inputPanelConfiguration) {
        // Columns follow the insertion order of the configuration's LinkedHashMap, which sets the
        // column order of the output table.
        final LinkedHashMap<String, InputPanelField> inputPanelFields = inputPanelConfiguration.getFields();
        return inputPanelFields.values().stream()
                .map(inputPanelField -> TelbetixDataColumnBuilder.builder()
                        .name(inputPanelField.getName())
                        .title(inputPanelField.getTitle())
                        .visible(inputPanelField.isVisible())
                        .helper(inputPanelField.getHelper())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Map the {@link InputPanelLayoutSection} to a {@link TelbetixLayoutSection}.
     * @param section a {@link InputPanelLayoutSection} instance.
     * @return a {@link TelbetixLayoutSection} instance.
     */
    private TelbetixLayoutSection _mapLayoutSection(final InputPanelLayoutSection section) {
        // Child sections are mapped by calling this method again, so the whole section tree is
        // copied depth first; a cycle among sections would never end.
        final TelbetixLayoutSectionBuilder telbetixLayoutSectionBuilder = TelbetixLayoutSectionBuilder.builder()
                .id(section.getId())
                .dim(section.getDim())
                .horizontal(section.isHorizontal())
                .sectionsType(section.getSectionsType())
                .gridCols(section.getGridCols())
                .gridRows(section.getGridRows())
                .icon(section.getIcon())
                .gap(section.getGap())
                .title(section.getTitle())
                .contents(section.getContent().stream().map(this::_mapLayoutFieldContent).collect(Collectors.toList()))
                .sections(section.getSections().stream().map(this::_mapLayoutSection).collect(Collectors.toList()))
                .absoluteColumn(section.getAbsoluteColumn())
                .absoluteRow(section.getAbsoluteRow())
                .absoluteWidth(section.getAbsoluteWidth())
                .absoluteHeight(section.getAbsoluteHeight());
        return telbetixLayoutSectionBuilder.build();
    }

    /**
     * Map the {@link InputPanelLayoutField} to a {@link TelbetixLayoutField}.
     * @param content a {@link InputPanelLayoutField} instance.
     * @return a {@link TelbetixLayoutField} instance.
     */
    private TelbetixLayoutField _mapLayoutFieldContent(final InputPanelLayoutField content) {
        // Field layout values are copied as they are, with no check of ranges or of consistency
        // between span, start and end.
        final TelbetixLayoutFieldBuilder telbetixLayoutFieldBuilder = TelbetixLayoutFieldBuilder.builder()
                .id(content.getId())
                .colSpan(content.getColSpan())
                .colStart(content.getColStart())
                .colEnd(content.getColEnd())
                .rowSpan(content.getRowSpan())
                .rowEnd(content.getRowEnd())
                .rowStart(content.getRowStart())
                .absoluteColumn(content.getAbsoluteColumn())
                .absoluteRow(content.getAbsoluteRow())
                .absoluteLength(content.getAbsoluteLength());
        return telbetixLayoutFieldBuilder.build();
    }

}
