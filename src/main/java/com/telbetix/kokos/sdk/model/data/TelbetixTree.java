/*
 * Deprecated Jackson-mapped tree with child nodes, a content object and optional columns; unknown
 * properties are ignored on reading and null fields are left out on writing.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Deprecated
public class TelbetixTree extends TelbetixDataStructure {

    /**
     * Reports "TelbetixTreeNode" as its type rather than the class name.
     */
    private final String type = "TelbetixTreeNode";

    @Override
    public String getType() {
        return this.type;
    }

    /**
     * children starts as an empty list and is written as one, while content and columns start null
     * and are left out of the output until set.
     */
    private List<TelbetixTreeNode> children = new ArrayList<>();
    private TelbetixObject content;
    private List<TelbetixColumn> columns;

    public List<TelbetixTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TelbetixTreeNode> children) {
        this.children = children;
    }

    public TelbetixObject getContent() {
        return content;
    }

    public void setContent(TelbetixObject content) {
        this.content = content;
    }

    public List<TelbetixColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TelbetixColumn> columns) {
        this.columns = columns;
    }
}
