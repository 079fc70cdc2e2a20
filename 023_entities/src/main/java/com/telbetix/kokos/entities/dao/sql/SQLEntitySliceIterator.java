/*
 * Adapts a JDBC result set to an Iterator of entity slices, building one slice per row from the
 * columns mapped to the requested OAVs. hasNext advances the cursor at most once per row, tracked
 * by the advanced and hasRow flags, and next consumes that row. The iterator never closes the
 * result set; the caller owns it. SQL errors surface as RuntimeException.
 */
package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityOavDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SQLEntitySliceIterator implements Iterator<EntitySlice> {

  private final WanderlustEntitySliceDefinition def;
  private final List<String> oavList;
  private final ResultSet rs;
  /**
   * advanced is true while a row fetched by rs.next() has not been consumed; hasRow caches that
   * call's result.
   */
  private boolean advanced;
  private boolean hasRow;

  public SQLEntitySliceIterator(WanderlustEntitySliceDefinition def, List<String> oavList, ResultSet rs) {
    super();
    this.def = def;
    this.oavList = oavList;
    this.rs = rs;
  }

  @Override
  public boolean hasNext() {
    try {
      // The cursor moves forward only when no row is pending, so calling hasNext twice without
      // next does not skip a row. next positions the row through hasNext when needed.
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
    if (!hasNext())
      throw new NoSuchElementException();
    // Marks the row consumed so the following hasNext moves the cursor.
    advanced = false;
    EntitySlice slice = new EntitySlice();
    for (String oavName : oavList) {
      String columnName = def.getOavs().get(oavName).getMapping().asColumnField().getColumnName();
      DataTypeDefinition dataType = def.getOavs().get(oavName).getDataType();

      Object o;
      try {
        o = switch (dataType) {
        case STRING -> rs.getString(columnName);
        // Primitive getters return 0 or false for SQL NULL, so wasNull below records the OAV as
        // null while the zero value is still stored in oavs.
        case INTEGER -> rs.getInt(columnName);
        case LONG -> rs.getLong(columnName);
        case DECIMAL -> rs.getDouble(columnName);
        case BOOLEAN -> rs.getBoolean(columnName) ? Boolean.TRUE : Boolean.FALSE;
        // Types other than the five listed fail when the row is read, not when the iterator is
        // created.
        default -> throw new UnsupportedOperationException("Data type " + dataType + " not supported in SQLEntityDAO");
        };
        if (rs.wasNull())
          slice.getNullOavs().add(oavName);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      slice.getOavs().put(oavName, o);
    }
    return slice;
  }
}
