/*
 * Fluent builder that fills a single TelbetixDataNode through its setters, each method returning
 * the builder for chaining. The node starts with an empty mutable children list, and every obj
 * overload ends in obj(TelbetixDataObj), which replaces the node's object. build hands out that
 * same node, so calls made after build still change it.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;

import java.util.ArrayList;
import java.util.Map;

public class TelbetixDataNodeBuilder {

    private final TelbetixDataNode node;

    private TelbetixDataNodeBuilder() {
        this.node = new TelbetixDataNode();
        // A non-null list lets child() append without a null check.
        this.node.setChildren(new ArrayList<>());
    }

    public static TelbetixDataNodeBuilder builder() {
        return new TelbetixDataNodeBuilder();
    }

    public TelbetixDataNode build() {
        // Returns the node being built rather than a copy; two builds give the same instance.
        return node;
    }

    public TelbetixDataNodeBuilder obj(TelbetixDataObj obj) {
        this.node.setObj(obj);
        return this;
    }

    public TelbetixDataNodeBuilder child(TelbetixDataNode child) {
        // Children are appended in call order.
        this.node.getChildren().add(child);
        return this;
    }

    public TelbetixDataNodeBuilder cells(Map<String, TelbetixDataCell> cells) {
        this.node.setCells(cells);
        return this;
    }

    public TelbetixDataNodeBuilder cells(TelbetixDataRow row) {
        this.node.setCells(row.getCells());
        return this;
    }

    public TelbetixDataNodeBuilder value(String value) {
        this.node.setValue(value);
        return this;
    }

    public TelbetixDataNodeBuilder icon(String icon) {
        this.node.setIcon(icon);
        return this;
    }

    public TelbetixDataNodeBuilder fun(String fun) {
        this.node.setFun(fun);
        return this;
    }

    public TelbetixDataNodeBuilder dataAttribute(String name, Object value) {
        this.node.setDataAttribute(name, value);
        return this;
    }

    public TelbetixDataNodeBuilder obj(String t, String p) {
        // The two-part form sets the code to an empty string.
        return obj(new TelbetixDataObj(t, p, ""));
    }

    public TelbetixDataNodeBuilder obj(String t, String p, String k) {
        return obj(new TelbetixDataObj(t, p, k));
    }

    /**
     * Same split as the other builders: "CNCLI01" gives T "CN", P "CLI01".
     */
    public TelbetixDataNodeBuilder obj(String obj) {
        return obj(TelbetixDataObj.fromTp(obj));
    }

    public TelbetixDataNodeBuilder forcedLeaf(Boolean forcedLeaf) {
        this.node.setForcedLeaf(forcedLeaf);
        return this;
    }

    public TelbetixDataNodeBuilder decode(String decode) {
        this.node.setDecode(decode);
        return this;
    }

    public TelbetixDataNodeBuilder name(String name) {
        this.node.setName(name);
        return this;
    }

    /** Sets the object's code; its type and parameter stay, or are empty when the node has no object yet. */
    public TelbetixDataNodeBuilder objK(String k) {
        TelbetixDataObj current = this.node.getObj();
        // With obj("CN", "CLI01") set first, objK("7") gives T "CN", P "CLI01", K "7"; on a node
        // without an object it gives "", "", "7".
        return current == null ? obj("", "", k) : obj(current.getT(), current.getP(), k);
    }

    public TelbetixDataNodeBuilder editable(boolean editable) {
        this.node.setEditable(editable);
        return this;
    }
}
