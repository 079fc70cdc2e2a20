/*
 * A mutable bag of string attributes with a getter and a setter per field, each null until set.
 * Values are kept as the raw text, with no parsing, trimming or checks, so any conversion to a
 * number or a flag happens in the code that reads them.
 */
package com.telbetix.kokos.sdk.util.legacy;

/**
 * The attributes of a legacy layout section (::Sez of a layout script): style, title, size (Dim, or Top/Left), absolute column, row, width and height, collapsible and columns.
 */
public class LegacyTelbetixLayoutSectionConverterArgs {

    /**
     * Every field has type String, so even numeric values, such as 3 for a column, stay the text
     * "3".
     */
    private String sty;
    private String txt;
    private String dim;
    private String top;
    private String left;
    private String col;
    private String row;
    private String wid;
    private String hei;
    /**
     * A string, not a boolean: the setter accepts any text, and only null marks the value as
     * absent.
     */
    private String collapsible;
    private String columns;

    public String getSty() {
        return sty;
    }

    public void setSty(String sty) {
        this.sty = sty;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getWid() {
        return wid;
    }

    public void setWid(String wid) {
        this.wid = wid;
    }

    public String getHei() {
        return hei;
    }

    public void setHei(String hei) {
        this.hei = hei;
    }

    public String getCollapsible() {
        return collapsible;
    }

    public void setCollapsible(String collapsible) {
        this.collapsible = collapsible;
    }

    public String getColumns() {
        return columns;
    }

    /**
     * The setters return nothing, so the object is filled one call at a time rather than through a
     * chain.
     */
    public void setColumns(String columns) {
        this.columns = columns;
    }
}
