package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe rappresentante un nodo di una {@link TelbetixDataStructure} grid {@link TelbetixDataTable} o tree {@link TelbetixDataTree}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataNode extends TelbetixDataCell {

    /**
     * Lista contenente i tutti i figli di un nodo
     */
    @JsonProperty("children")
    private List<TelbetixDataNode> children = new ArrayList<>();

    /**
     * Rappresenta le celle di una riga di dati tabellari
     */
    @JsonProperty("cells")
    private Map<String, TelbetixDataCell> cells = new LinkedHashMap<>();

    public List<TelbetixDataNode> getChildren() {
        return children;
    }

    public void setChildren(List<TelbetixDataNode> children) {
        this.children = children;
    }

    public Map<String, TelbetixDataCell> getCells() {
        return cells;
    }

    public void setCells(Map<String, TelbetixDataCell> cells) {
        this.cells = cells;
    }

    /**
     * Builds the legacy tree node from this node. The entity type, parameter and code are copied
     * only when an obj is set. Icon, value and fun are always copied, even when null. Cells are
     * converted against columnList, so every column name needs an entry in cells.
     */
    public TelbetixTreeNode toTelbetixTreeNode(List<TelbetixDataColumn> columnList) {

        TelbetixTreeNode node = new TelbetixTreeNode();

        TelbetixObject obj = new TelbetixObject();

        // Without an obj, the legacy object keeps type, parameter and code unset.
        if (getObj() != null) {
            obj.setType(getObj().getT());
            obj.setParameter(getObj().getP());
            obj.setCode(getObj().getK());
        }
        obj.setI(getIcon());
        obj.setText(getValue());
        obj.setExec(getFun());

        node.setContent(obj);

        // A temporary row used only for conversion. It shares this node's cells map rather than a
        // copy.
        TelbetixDataRow row = new TelbetixDataRow();
        row.setCells(this.cells);
        node.setRow(row.toLegacyTelbetixRow(columnList));

        return node;
    }

}
