package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Rappresenta la struttura di una tabella contenente dati tabellari
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataTable extends TelbetixDataStructure {

    /**
     * Has no annotation and is written only through getType(). FOR shares this "TelbetixDataTable"
     * description.
     */
    protected String type = TelbetixDataStructureType.EXB.getDescription();

    /**
     * Colonne disegnate sulla tabella
     */
    List<TelbetixDataColumn> columns = new ArrayList<>();

    /**
     * Righe con alla interno i dati contenuti nella tabella
     */
    List<TelbetixDataRow> rows = new ArrayList<>();

    /**
     * Lista di bottoni mostrati sotto la tabella
     */
    List<TelbetixDataNode> buttons = new ArrayList<>();

    @Override
    public String getType() {
        return this.type;
    }

    public List<TelbetixDataColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TelbetixDataColumn> columns) {
        this.columns = columns;
    }

    public List<TelbetixDataRow> getRows() {
        return rows;
    }

    public void setRows(List<TelbetixDataRow> rows) {
        this.rows = rows;
    }

    public List<TelbetixDataNode> getButtons() {
        return buttons;
    }

    public void setButtons(List<TelbetixDataNode> buttons) {
        this.buttons = buttons;
    }
}
