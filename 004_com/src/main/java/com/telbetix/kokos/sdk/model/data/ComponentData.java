/*
 * Jackson-mapped holder for a list of ComponentDataObject rows. Unknown JSON properties are
 * ignored when it is read.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentData {

    private List<ComponentDataObject> rows = new ArrayList<>();

    public ComponentData() {
    }

    public List<ComponentDataObject> getRows() {
        return rows;
    }

    public void setRows(List<ComponentDataObject> rows) {
        this.rows = rows;
    }

    /**
     * Appends one row, and creates a new list first when setRows has put null there.
     */
    public void setRow(ComponentDataObject row){
        if(this.rows == null){
            this.rows = new ArrayList<>();
        }
        this.rows.add(row);
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside 0 to size minus one.
     */
    public ComponentDataObject getRow(int index){
        return this.rows.get(index);
    }

}
