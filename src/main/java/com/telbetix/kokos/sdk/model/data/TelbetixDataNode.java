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
     * True or false forces the node to be shown as a leaf or not, whatever its children; null
     * leaves it to them.
     */
    @JsonProperty("forcedLeaf")
    private Boolean forcedLeaf;

    @JsonProperty("name")
    private String name;

    public Boolean isForcedLeaf() {
        return forcedLeaf;
    }

    public void setForcedLeaf(Boolean forcedLeaf) {
        this.forcedLeaf = forcedLeaf;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TelbetixDataNode() {
    }

    /**
     * A node showing the given cell (its fields are taken as the copy constructor of the cell does).
     */
    public TelbetixDataNode(TelbetixDataCell cell) {
        super(cell);
    }
}
