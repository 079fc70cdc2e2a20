/*
 * Turns an input panel's configuration and field values into a one-row TelbetixDataTable.
 * adaptToDataDataset builds columns from the configured fields. It then builds one row holding a
 * cell per data field, and each cell takes its value from the data and its display settings from
 * the configured field of the same name. When the configuration has a layout, its section tree is
 * converted recursively by _mapLayoutSection and _mapLayoutFieldContent and attached to that row.
 * The class holds no fields, so the single adapter instance a service keeps can serve repeated
 * calls.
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
import com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutSection;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataLayoutBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataLayoutFieldBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataLayoutSectionBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataTableBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

class InputPanelAdapterService {

    /**
     * Columns follow the configuration's field order, while cells follow the data's field order,
     * and the two are matched by name rather than by position. For example, configuration fields A
     * and B with data holding only B give two columns and one cell keyed B.
     */
    public TelbetixDataTable adaptToDataDataset(InputPanelData data, InputPanelConfiguration configuration) {
        TelbetixDataTableBuilder builder = TelbetixDataTableBuilder.builder();
        List<TelbetixDataColumn> columns = mapToDataColumns(configuration);
        TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
        InputPanelLayout layout = configuration.getLayout();
        // With no layout the row is built without one, and only columns and cells are produced.
        if (layout != null) {
            TelbetixDataLayoutBuilder layoutBuilder = TelbetixDataLayoutBuilder.builder();
            layoutBuilder.horizontal(layout.isHorizontal());
            layoutBuilder.sections(layout.getSections().stream().map(this::_mapLayoutSection)
                    .collect(Collectors.toList()));
            rowBuilder.layout(layoutBuilder.build());
        }

        // Each data key is looked up in the configuration under the same name, and the field found
        // there supplies obj, options, icon, editable, mandatory, shape and fun for the cell.
        for (String oavName : data.getFields().keySet()) {
            InputPanelFieldData value = data.getFields().get(oavName);
            InputPanelField field = configuration.getCell(oavName);
            // The value is stored in its toString form, and a null value stays null instead of
            // becoming the text "null".
            @SuppressWarnings("unchecked")
            TelbetixDataCell<TelbetixDataCellData> cell = TelbetixDataCellBuilder.builder()
                    .value(value.getValue() == null ? null : value.getValue().toString()).obj(field.getObj())
                    .options(field.getOptions()).icon(field.getIcon()).editable(field.isEditable())
                    .mandatory(field.isMandatory()).shape(field.getShape()).fun(field.getFun()).build();
            // The cell is keyed by the data field name, and keys cannot repeat here because they
            // come from a map's key set.
            rowBuilder.cell(oavName, cell);
        }
        builder.columns(columns);
        // Only this one row is ever added, which createInputPanel relies on when it writes
        // rows.get(0).
        builder.row(rowBuilder.build());
        return builder.build();
    }

    /**
     * Values come out in the LinkedHashMap's insertion order, so column order equals the order in
     * which fields were put into the configuration. Name, title and visible are the only
     * properties copied.
     */
    private List<TelbetixDataColumn> mapToDataColumns(InputPanelConfiguration configuration) {
        LinkedHashMap<String, InputPanelField> fields = configuration.getFields();
        return fields.values().stream().map(value -> TelbetixDataColumnBuilder.builder().name(value.getName())
                .title(value.getTitle()).visible(value.isVisible()).build()).collect(Collectors.toList());
    }

    /**
     * Calls itself for nested sections, so a tree of any depth is copied, and both the content
     * fields and the child sections keep their list order.
     */
    private TelbetixDataLayoutSection _mapLayoutSection(InputPanelLayoutSection section) {
        return TelbetixDataLayoutSectionBuilder.builder().id(section.getId()).dim(section.getDim())
                .horizontal(section.isHorizontal()).gridCols(section.getGridCols()).gridRows(section.getGridRows())
                .gap(section.getGap()).title(section.getTitle())
                .contents(section.getContent().stream().map(this::_mapLayoutFieldContent).collect(Collectors.toList()))
                .sections(section.getSections().stream().map(this::_mapLayoutSection).collect(Collectors.toList()))
                .build();
    }

    /**
     * Only the id and the grid placement numbers are copied; cell data inherited from
     * TelbetixDataCell is not carried over.
     */
    private TelbetixDataLayoutField<? extends TelbetixDataCellData> _mapLayoutFieldContent(
            InputPanelLayoutField<? extends TelbetixDataCellData> content) {
        return TelbetixDataLayoutFieldBuilder.builder().id(content.getId()).colSpan(content.getColSpan())
                .colStart(content.getColStart()).colEnd(content.getColEnd()).rowSpan(content.getRowSpan())
                .rowEnd(content.getRowEnd()).rowStart(content.getRowStart()).build();
    }

}
