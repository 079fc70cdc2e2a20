/*
 * Builds the comma-separated column list of an SQL ORDER BY clause from order-by models. Each
 * model's OAV is resolved against the slice definition, and its quoted column name is followed by
 * the model's order value.
 */
package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.dao.OrderByConverter;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityOavDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;

import java.util.ArrayList;
import java.util.List;

public class SQLOrderByConverter extends OrderByConverter<String> {

	@Override
	public String convert(WanderlustEntitySliceDefinition def, List<OrderByModel> orderByOavs) throws Exception {

		List<String> sqlOrderBy = new ArrayList<>();
		// An unknown OAV throws, so one bad entry aborts the whole clause.
		for (OrderByModel ob : orderByOavs) {
			if (!def.getOavs().containsKey(ob.getOav())) {
				throw new Exception("Unable to find OAV: " + ob.getOav());
			}
			WanderlustEntityOavDefinition oavDef = def.getOavs().get(ob.getOav());

			String columnName = "\"" + oavDef.getMapping().asColumnField().getColumnName() + "\"";

			// The order value is appended as it stands, for example "name" ASC.
			sqlOrderBy.add(columnName + " " + ob.getOrder());
		}

		StringBuilder sqlQuery = new StringBuilder();
		// Entries keep input order. An empty list gives an empty string.
		for (int i = 0; i < sqlOrderBy.size(); i++) {
			sqlQuery.append(sqlOrderBy.get(i));
			if (i < sqlOrderBy.size() - 1) {
				sqlQuery.append(", ");
			}
		}

		return sqlQuery.toString();
	}

}
