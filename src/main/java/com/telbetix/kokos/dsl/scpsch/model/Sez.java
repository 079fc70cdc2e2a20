package com.telbetix.kokos.dsl.scpsch.model;

/**
 * A section declared by ::G.SEZ while a page is read: its name (Pos), size, the name of its father
 * section and the layout its children take (row or column) with the matching size attribute.
 */
public class Sez {

    private String name;
    /**
     * Null when the G.SEZ line has no Dim(...).
     */
    private String dim;
    /**
     * Set together with layout: Top goes with column, and Left goes with row.
     */
    private String dimAtt;
    /**
     * The name without its last character, for example A1 for A12, or empty for a one-character
     * name.
     */
    private String fatherAtt;
    private String layout;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getDimAtt() {
        return dimAtt;
    }

    public void setDimAtt(String dimAtt) {
        this.dimAtt = dimAtt;
    }

    public String getFatherAtt() {
        return fatherAtt;
    }

    public void setFatherAtt(String fatherAtt) {
        this.fatherAtt = fatherAtt;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }
}
