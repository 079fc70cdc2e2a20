package com.telbetix.kokos.entities.dao.odata;

import com.telbetix.kokos.entities.dao.FilterConverter;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.List;

/**
 * Converts Kokos filters into an OData $filter query string.
 */
public class ODataFilterConverter extends FilterConverter<String> {

    @Override
    public String convert(EntitySliceDefinition def, List<FilterModel> filters) throws Exception {
        // Handled filters are combined with "and";
        // null means no filter.
        String oDataFilter = null;

        for (FilterModel f : filters) {
            // Unknown oavs throw before any conversion.
            if (!def.getOavs().containsKey(f.getOav())) {
                throw new Exception("Unable to find OAV: " + f.getOav());
            }

            OavDefinition oavDef = def.getOavs().get(f.getOav());
            String jsonPath = oavDef.getMapping().asJsonPathField().getJsonPath().getPath();
            Object filterValue = f.getValue();

            switch (f.getOperator()) {
                case equals:
                    // The value must be a String or this cast throws ClassCastException.
                    oDataFilter = and(oDataFilter, jsonPath + " eq " + addQuote((String) filterValue));
                    break;
                case inlist:
                    @SuppressWarnings("unchecked")
                    List<String> listValues = (List<String>) filterValue;
                    StringBuilder listFlt = new StringBuilder();
                    // Example: values a and b on path Code give "Code eq 'a' or Code eq 'b'"; an
                    // empty list gives "".
                    for (int i = 0; i < listValues.size(); i++) {
                        String el = listValues.get(i).toString();
                        if (i != 0) {
                            listFlt.append(" or ");
                        }
                        listFlt.append(jsonPath).append(" eq ").append(addQuote(el));
                    }
                    oDataFilter = and(oDataFilter, listFlt.toString());
                    break;
                default:
                    // Other operators are refused rather than dropped, as the Mongo converter does.
                    throw new UnsupportedOperationException("Filter " + f.getOperator() + " not handled yet");
            }
        }
        return oDataFilter;
    }

    /**
     * Joins two conditions with "and"; a null or empty side is left out.
     */
    private String and(String current, String condition) {
        if (current == null || current.isEmpty()) {
            return condition;
        }
        if (condition.isEmpty()) {
            return current;
        }
        return "(" + current + ") and (" + condition + ")";
    }

    /**
     * Wraps the value in single quotes, doubling any quote it contains.
     */
    private String addQuote(String value) {
        // Example: O'Brien becomes 'O''Brien'; a null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
