/*
 * Adapts an open JDBC ResultSet into an Iterator of entity slices, turning one row into one slice
 * on each next(). hasNext moves the cursor at most once per row and caches the answer, and next
 * consumes that cached row, so the two can be mixed freely without skipping rows. Each requested
 * attribute is read by its mapped column name and typed from its data type; the iterator never
 * closes the result set, which stays with the DAO that opened it.
 */
package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SQLEntitySliceIterator implements Iterator<EntitySlice> {

    private final EntitySliceDefinition def;
    private final List<String> oavList;
    private final ResultSet rs;
    /**
     * advanced is true once rs.next() has run for the pending row; hasRow holds its result.
     */
    private boolean advanced;
    private boolean hasRow;

    public SQLEntitySliceIterator(EntitySliceDefinition def, List<String> oavList, ResultSet rs) {
        this.def = def;
        this.oavList = oavList;
        this.rs = rs;
    }

    @Override
    public boolean hasNext() {
        try {
            if (!advanced) {
                hasRow = rs.next();
                advanced = true;
            }
            return hasRow;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public EntitySlice next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing the flag makes the following hasNext advance to the next row.
        advanced = false;
        EntitySlice slice = new EntitySlice();
        // Every name in oavList must be defined in def, and its column must be in the select.
        for (String oavName : oavList) {
            EntityOav oav = new EntityOav();
            oav.setType(def.getOavs().get(oavName).getEntityType());
            oav.setParameter(def.getOavs().get(oavName).getEntityParameter());
            String columnName = def.getOavs().get(oavName).getMapping().asColumnField().getColumnName();
            DataTypeDefinition dataType = def.getOavs().get(oavName).getDataType();
            Object value = null;
            try {
                switch (dataType) {
                    case BOOLEAN:
                        // JDBC getters return false or 0 for SQL NULL, so numeric and boolean
                        // attributes never hold null; only STRING can.
                        value = rs.getBoolean(columnName) ? Boolean.TRUE : Boolean.FALSE;
                        break;
                    case DECIMAL:
                        value = rs.getDouble(columnName);
                        break;
                    case INTEGER:
                        value = rs.getInt(columnName);
                        break;
                    case LONG:
                        value = rs.getLong(columnName);
                        break;
                    case STRING:
                        value = rs.getString(columnName);
                        break;
                    default:
                        throw new UnsupportedOperationException("Data type " + dataType + " not supported in SQLEntityDAO");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            oav.setValue(value);
            slice.getOavs().put(oavName, oav);
        }

        return slice;
    }
}
