/*
 * Turns a list of order directives into the body of an ORDER BY clause for one slice. Each
 * attribute is mapped to its quoted column name followed by the string form of its order, and the
 * entries are joined with ", " in list order. An attribute the slice does not define throws, and
 * an empty list gives an empty string.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;

import java.util.List;

public class SQLOrderByConverter {

  public String convert(WanderlustEntitySliceDefinition def, List<OrderByModel> orderByOavs) throws Exception {
    // Storage for sql ordering words
    var sqlOrderBy = new java.util.ArrayList<String>();
    // Iterate order directives
    for (var ob : orderByOavs) {
      // Validate OAV
      if (!def.getOavs().containsKey(ob.getOav())) {
        // Checked for every directive before any text is returned, so one unknown attribute fails
        // the whole conversion.
        throw new Exception("Unable to find OAV: " + ob.getOav());
      }
      // OAV found
      var oavDef = def.getOavs().get(ob.getOav());
      // Column name
      var columnName = '"' + ((ColumnFieldDefinitionWanderlustEntityOav) oavDef.getMapping()).getColumnName() + '"';
      // Add ordering word
      sqlOrderBy.add(columnName + " " + ob.getOrder());
    }
    // Stitches together ordering words
    var sqlQuery = new StringBuilder();
    for (int i = 0; i < sqlOrderBy.size(); i++) {
      sqlQuery.append(sqlOrderBy.get(i));
      // The separator is skipped after the last entry, so the result has no trailing comma.
      if (i < sqlOrderBy.size() - 1) {
        sqlQuery.append(", ");
      }
    }
    return sqlQuery.toString();
  }

}
