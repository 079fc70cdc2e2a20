/*
 * Describes one column of a tabular data structure for JSON. It also converts the column into the
 * TelbetixColumn form through TelbetixColumnBuilder, merging the visible and editable flags into
 * one io code.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.util.TelbetixColumnBuilder;

/**
 * Classe rappresentante una colonna all'interno di qualunque {@link TelbetixDataStructure} con dati tabellari
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataColumn {

    @JsonProperty(value = "name", required = true)
    private String name;

    @JsonProperty("title")
    private String title;

    /**
     * Starts true, so a column read from JSON with no visible key stays shown. Being primitive, it
     * is always written, because NON_NULL does not drop it.
     */
    @JsonProperty("visible")
    private boolean visible = true;

    @JsonProperty("isEditable")
    private boolean isEditable = false;

    /**
     * E' il carattere attraverso cui sono riempite eventuali celle delle righe che hanno un size minore rispetto a quelle della colonna attuale
     */
    @JsonProperty("fill")
    private String fill;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Without this annotation Jackson would name the property editable, taken from the is prefix;
     * this keeps the JSON key isEditable.
     */
    @JsonProperty("isEditable")
    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public String getFill() {
        return fill;
    }

    public void setFill(String fill) {
        this.fill = fill;
    }

    public TelbetixColumn toLegacyColumn() {

        // Hidden wins over editable: visible false gives H whatever isEditable is, visible and
        // editable gives I, visible and read-only gives O, so a default column maps to O.
        String io = "O";
        if (!this.visible) {
            io = "H";
        } else if (this.isEditable) {
            io = "I";
        }

        return TelbetixColumnBuilder.builder().code(this.name).text(this.title).io(io).fill(this.fill).build();
    }
}
