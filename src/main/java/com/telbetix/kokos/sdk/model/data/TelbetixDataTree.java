/*
 * Holds tree-shaped data: top-level TelbetixDataNode children, each of which can nest further
 * nodes and carry cells keyed by name, plus the columns those cells are read against. Both lists
 * start empty, so they are written as [] rather than omitted.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Rappresenta la struttura di una tabella contenente dati ad albero
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataTree extends TelbetixDataStructure {

    /**
     * Always "TelbetixDataTree", the DTR description. It is written only through getType().
     */
    protected String type = TelbetixDataStructureType.TRE.getDescription();

    @JsonProperty("children")
    private List<TelbetixDataNode> children = new ArrayList<>();

    @JsonProperty("columns")
    private List<TelbetixDataColumn> columns = new ArrayList<>();

    public List<TelbetixDataNode> getChildren() {
        return children;
    }

    public void setChildren(List<TelbetixDataNode> children) {
        this.children = children;
    }

    public List<TelbetixDataColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TelbetixDataColumn> columns) {
        this.columns = columns;
    }

    /**
     * Returns the type field, which is set from TRE's description, "TelbetixTreeNode".
     */
    @Override
    public String getType() {
        return this.type;
    }
}
