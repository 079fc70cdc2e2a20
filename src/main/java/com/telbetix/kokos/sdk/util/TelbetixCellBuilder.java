package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixCell;
import com.telbetix.kokos.sdk.model.data.TelbetixObject;

@Deprecated
public class TelbetixCellBuilder {

    private final TelbetixCell cell;

    private TelbetixCellBuilder() {
        cell = new TelbetixCell();
    }

    // Metodo statico per avviare la creazione del builder
    public static TelbetixCellBuilder builder() {
        return new TelbetixCellBuilder();
    }

    /**
     * Returns the same cell on every call, so builder calls made after build still change it.
     */
    public TelbetixCell build() {
        return cell;
    }

    // Metodo per impostare il nome della cella
    public TelbetixCellBuilder name(String name) {
        cell.setName(name);
        return this;
    }

    // Metodo per impostare l'oggetto Telbetix
    public TelbetixCellBuilder telbetixObject(TelbetixObject telbetixObject) {
        cell.setTelbetixObject(telbetixObject);
        // When the object has no text, its code becomes the text. A null telbetixObject throws a
        // NullPointerException here.
        if ( telbetixObject.getText() == null ){
            cell.getTelbetixObject().setText( telbetixObject.getCode() );
        }
        return this;
    }
}
