package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.dao.OrderByConverter;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * This class converts a model-mapped SQL order by query
 */
public class SQLOrderByConverter extends OrderByConverter<String> {

    /**
     * Converts a list of {@link OrderByModel} into an SQL order by condition
     * @param def {@link EntitySliceDefinition} of entity
     * @param orderByOavs {@link List} of {@link OrderByModel}
     * @return {@link String} representing the order by
     */
    @Override
    public String convert(EntitySliceDefinition def, List<OrderByModel> orderByOavs) throws Exception {
        List<String> sqlOrderBy = new ArrayList<>();
        for (OrderByModel ob : orderByOavs) {
            // An OAV missing from the definition fails the whole conversion instead of being
            // skipped, so no partial order by is produced.
            if (!def.getOavs().containsKey(ob.getOav())) {
                throw new Exception("Unable to find OAV: "+ob.getOav());
            }
            OavDefinition oavDef = def.getOavs().get(ob.getOav());
            // The column name is wrapped in double quotes so it is matched as a quoted identifier,
            // keeping its case.
            String columnName = "\""+oavDef.getMapping().asColumnField().getColumnName()+"\"";

            // The enum name is appended, giving for example "NAME" DESC.
            sqlOrderBy.add(columnName+" "+ob.getOrder());
        }

        StringBuilder sqlQuery = new StringBuilder();
        // Entries are joined with ", " and no trailing separator; an empty input list yields an
        // empty string.
        for (int i=0; i < sqlOrderBy.size(); i++) {
            sqlQuery.append(sqlOrderBy.get(i));
            if (i < sqlOrderBy.size() - 1) {
                sqlQuery.append(", ");
            }
        }

        return sqlQuery.toString();
    }
}
