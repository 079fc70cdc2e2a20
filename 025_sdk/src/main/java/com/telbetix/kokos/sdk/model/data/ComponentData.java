/*
 * Holds a list of ComponentDataObject rows that starts empty; setRow appends a single row and
 * first recreates the list if setRows left it null.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.ArrayList;

public class ComponentData {

    ArrayList<ComponentDataObject> rows = new ArrayList<>();

    public ArrayList<ComponentDataObject> getRows() {
        return rows;
    }

    public void setRows(ArrayList<ComponentDataObject> rows) {
        this.rows = rows;
    }

    public void setRow(ComponentDataObject row) {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        rows.add(row);
    }
}
