/*
 * Fluent builder that fills one TelbetixColumn. Each setter writes straight into the column and
 * returns the builder, so calls can be chained. build returns that same instance, so calls made
 * after build still change it. Two setters derive extra state: obj also sets the canonical form,
 * and a non-blank cmp also sets the graph component.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixGraphComp;

@Deprecated
public class TelbetixColumnBuilder {

    private final TelbetixColumn column;

    /**
     * ogg starts as an empty string, so a column built without a non-null obj call has an empty
     * ogg.
     */
    private TelbetixColumnBuilder() {
        column = new TelbetixColumn();
        // Inizializzazione di alcuni campi con valori predefiniti
        column.setOgg("");
    }

    // Metodo statico per creare un'istanza del builder
    public static TelbetixColumnBuilder builder() {
        return new TelbetixColumnBuilder();
    }

    // Metodo per ottenere il TelbetixColumn costruito
    public TelbetixColumn build() {
        return column;
    }

    // Metodi per settare i vari campi
    public TelbetixColumnBuilder code(String code) {
        column.setCode(code);
        return this;
    }

    public TelbetixColumnBuilder obj(String ogg) {
        // A null ogg is ignored, so ogg and the canonical form keep their earlier values.
        if (ogg != null) {
            column.setOgg(ogg);
            // Calcola il canonicalForm
            if ( ogg.contains("[") ) {
                column.setCanonicalForm(ogg);
            }
            else {
                // The first two characters are the type and the rest is the parameter, joined with
                // ";". For example, "CNCLI" gives "CN;CLI" and "AR" gives "AR;". A one-character
                // or blank-prefixed value gives an empty canonical form.
                String tipo = ogg.length() > 1 ? ogg.substring(0, 2) : "";
                String parametro = ogg.length() > 2 ? ogg.substring(2) : "";
                String canonical = "";

                if (!tipo.isBlank()) {
                    canonical = tipo + ";" + parametro;
                }
                column.setCanonicalForm(canonical);
            }
        }
        return this;
    }

    public TelbetixColumnBuilder fill(String fill) {
        column.setFill(fill);
        return this;
    }

    public TelbetixColumnBuilder text(String text) {
        column.setText(text);
        return this;
    }

    public TelbetixColumnBuilder lun(String lun) {
        column.setLun(lun);
        return this;
    }

    public TelbetixColumnBuilder cmp(String cmp) {
        column.setCmp(cmp);
        // A null cmp throws a NullPointerException here. A blank cmp is stored but leaves the
        // graph component unset.
        if ( ! cmp.isBlank() ) {
            column.setGraphComp( TelbetixGraphComp.fromString( cmp ) );
        }
        return this;
    }

    public TelbetixColumnBuilder tooltip(boolean tooltip) {
        column.setTooltip(tooltip);
        return this;
    }

    public TelbetixColumnBuilder io(String io) {
        column.setIo(io);
        return this;
    }

    // Metodo per settare il campo ext
    public TelbetixColumnBuilder extension(String extension) {
        column.setExtension(extension);
        return this;
    }

    // Metodo per settare il gruppo della colonna
    public TelbetixColumnBuilder grp(String grp) {
        column.setGrp(grp);
        return this;
    }
}
