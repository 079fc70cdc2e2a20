/*
 * Turns the entity query's filter models into MongoDB filters, one per model and in the same
 * order, for MongoEntityDAO.find to combine. Each model's oav is resolved to its mapped document
 * key, and its operator picks the builder. Logical operators are not read here. An operator this
 * converter does not handle, or an inlist value that is not a list, ends in
 * UnsupportedOperationException.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.mongodb.client.model.Filters;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class MongoFilterConverter {

    public List<Bson> convert(WanderlustEntitySliceDefinition entitySliceDefinition, List<FilterModel> entityQueryFilters) throws Exception {

        List<Bson> filterList = new ArrayList<>();

        for (FilterModel filterModel : entityQueryFilters) {

            Bson filter = telbetixFilterToMongoFilter(entitySliceDefinition, filterModel);
            filterList.add(filter);
        }
        return filterList;
    }

    private Bson telbetixFilterToMongoFilter(WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, FilterModel filter) throws Exception {

        // An oav id missing from the slice definition throws NullPointerException with this
        // message.
        WanderlustEntitySliceOavDefinition wanderlustEntitySliceOavDefinition = Objects.requireNonNull(wanderlustEntitySliceDefinition.getOavs().get(filter.getOav()), "Unable to find oav with id " + filter.getOav());
        String oavKey = ((DocumentFieldDefinitionWanderlustEntityOav) wanderlustEntitySliceOavDefinition.getMapping()).getKey();

        // The value is used as given, so comparisons match only stored values of the same BSON
        // type.
        Object filterValue = filter.getValue();

        switch (filter.getOperator()) {
            case equals:
                return Filters.eq(oavKey, filterValue);
            case greaterThan:
                return Filters.gt(oavKey, filterValue);
            case greaterOrEquals:
                return Filters.gte(oavKey, filterValue);
            case lessThan:
                return Filters.lt(oavKey, filterValue);
            case lessOrEquals:
                return Filters.lte(oavKey, filterValue);
            case notEquals:
                return Filters.ne(oavKey, filterValue);
            case contains:
                if (filterValue instanceof ObjectId) {
                    // Trailing zeros are treated as a wildcard: the prefix is incremented and
                    // padded to 24 hex digits to build an exclusive upper bound. Example: prefix
                    // "ab" gives range [ab00…, ac00…).
                    String originalvalue = filterValue.toString().replaceAll("0+$", "");
                    // Example from the comment above: the prefix "ab" is 171 in hex, adding one
                    // gives 172, which is "ac", and this is then padded with zeros.
                    BigInteger decimalValue = new BigInteger(originalvalue, 16);
                    decimalValue = decimalValue.add(BigInteger.ONE);
                    String nextHexValue = decimalValue.toString(16);
                    int fillCount = 24 - nextHexValue.length();
                    String fillString = new String(new char[fillCount]).replace('\0', '0');
                    nextHexValue = nextHexValue + fillString;
                    return Filters.and(Filters.gte(oavKey, filterValue), Filters.lt(oavKey, new ObjectId(nextHexValue)));
                }
                // Pattern.quote makes the value match literally. MongoDB finds an unanchored
                // pattern anywhere in the field, so this is a case-insensitive substring match:
                // "ann" matches "Joanna".
                Pattern regex = Pattern.compile(Pattern.quote(filterValue.toString()) + ".*", Pattern.CASE_INSENSITIVE);
                return Filters.regex(oavKey, regex);
            case inlist:
                if (filterValue instanceof List<?> valueList) {

                    // A list nested one level is unwrapped through its first element only: [[1, 2,
                    // 3]] becomes [1, 2, 3], and any further elements of the outer list are
                    // dropped. An empty list gives an $in that matches no documents.
                    if (!valueList.isEmpty() && valueList.getFirst() instanceof List) {
                        valueList = (List<?>) valueList.getFirst();
                    }
                    return Filters.in(oavKey, valueList);
                }
                // A non-list value falls through to the unsupported-operation exception below.
                break;
            default:
                break;
        }
        throw new UnsupportedOperationException("Filter " + filter.getOperator() + " not handled yet");
    }
}
