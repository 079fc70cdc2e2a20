/*
 * Adapts a JDBC result set to an iterator of entity slices, reading one row per next call. Each
 * name in the OAV list must be an OAV of the slice definition with a column mapping. The iterator
 * never closes the result set, so closing it stays with the caller.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * One slice per row of the result set, with the listed OAVs read from their columns by data type;
 * SQL NULLs are null and listed in the slice's null OAVs.
 */
public class SQLEntitySliceIterator implements Iterator<EntitySlice> {

    private final WanderlustEntitySliceDefinition def;
    private final List<String> oavList;
    private final ResultSet rs;
    /**
     * Null means the cursor hasn't yet been moved for the coming row; otherwise it caches the
     * result of rs.next() so repeated hasNext calls don't skip rows.
     */
    private Boolean rowAhead;

    public SQLEntitySliceIterator(WanderlustEntitySliceDefinition def, List<String> oavList, ResultSet rs) {
        this.def = def;
        this.oavList = oavList;
        this.rs = rs;
    }

    @Override
    public boolean hasNext() {
        if (rowAhead == null) {
            try {
                rowAhead = rs.next();
            } catch (SQLException e) {
                // Iterator methods can't throw checked exceptions, so SQL errors go out unchecked.
                throw new RuntimeException(e);
            }
        }
        return rowAhead;
    }

    @Override
    public EntitySlice next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Reset so the following hasNext moves the cursor to the next row.
        rowAhead = null;
        EntitySlice slice = new EntitySlice();
        try {
            for (String oavName : oavList) {
                WanderlustEntitySliceOavDefinition oav = def.getOavs().get(oavName);
                String column = ((ColumnFieldDefinitionWanderlustEntityOav) oav.getMapping()).getColumnName();
                Object value = switch (oav.getEntityOavDefinition().getDataType()) {
                    case STRING -> rs.getString(column);
                    case INTEGER -> rs.getInt(column);
                    case LONG -> rs.getLong(column);
                    case DECIMAL -> rs.getDouble(column);
                    case BOOLEAN -> rs.getBoolean(column);
                    case DATE -> rs.getTimestamp(column);
                    default -> rs.getObject(column);
                };
                // wasNull must follow the getter directly: getInt, getLong, getDouble and
                // getBoolean return 0 or false for an SQL NULL, so without this check a NULL
                // integer would read as 0.
                if (rs.wasNull()) {
                    value = null;
                    slice.getNullOavs().add(oavName);
                }
                slice.getOavs().put(oavName, value);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return slice;
    }
}
