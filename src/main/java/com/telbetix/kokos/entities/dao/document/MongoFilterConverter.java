package com.telbetix.kokos.entities.dao.document;

import com.mongodb.client.model.Filters;
import com.telbetix.kokos.entities.dao.FilterConverter;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * Filter Converter - Mongodb Datasource implementation
 */
public class MongoFilterConverter extends FilterConverter<List<Bson>> {

  @Override
  public List<Bson> convert(EntitySliceDefinition def, List<FilterModel> filters) throws Exception {

    // The filters are returned as a list; how they are combined is up to the caller.
    List<Bson> filterIterable = new ArrayList<>();

    for (FilterModel filter : filters) {
      Bson mongoFilter = telbetixFilterToMongoFilter(def, filter);
      filterIterable.add(mongoFilter);
    }

    return filterIterable;
  }

  private Bson telbetixFilterToMongoFilter(EntitySliceDefinition def, FilterModel filter) throws Exception {

    // An unknown oav fails fast with its id in the message.
    OavDefinition oavDef = Objects.requireNonNull(def.getOavs().get(filter.getOav()),
        "Unable to find oav with id " + filter.getOav());

    String documentField = oavDef.getMapping().asDocumentField().getKey();

    Object filterValue = filter.getValue();

    switch (filter.getOperator()) {
      case equals:
        return Filters.eq(documentField, filterValue);
      case greaterThan:
        return Filters.gt(documentField, filterValue);
      case greaterOrEquals:
        return Filters.gte(documentField, filterValue);
      case lessThan:
        return Filters.lt(documentField, filterValue);
      case lessOrEquals:
        return Filters.lte(documentField, filterValue);
      case notEquals:
        return Filters.ne(documentField, filterValue);
      case contains:
        if (filterValue instanceof ObjectId) {
          // A regex can't be applied to an ObjectId: match the range between the given id
          // and the id obtained by incrementing its part before the trailing zeros

          // Remove the trailing 0s
          String originalvalue = filterValue.toString().replaceAll("0" + "+$", "");

          // Get this value as a number
          BigInteger decimalValue = new BigInteger(originalvalue, 16);

          // increase it by one
          decimalValue = decimalValue.add(BigInteger.ONE);

          // Now re-obtain the hex value
          String nextHexValue = decimalValue.toString(16);

          // Something missing ? Add 0 at the end up to 24 chars
          int fillCount = 24 - nextHexValue.length();

          String fillString = new String(new char[fillCount]).replace('\0', '0');
          nextHexValue = nextHexValue + fillString;

          return Filters.and(Filters.gte(documentField, filterValue), Filters.lt(documentField, new ObjectId(nextHexValue)));
        } else {
          // The value is quoted so regex symbols match literally; the match is a case-insensitive
          // prefix.
          Pattern pattern = Pattern.compile(Pattern.quote(filterValue.toString()) + ".*", Pattern.CASE_INSENSITIVE);
          return Filters.regex(documentField, pattern);
        }
      case inlist:

        if (filterValue instanceof List<?>) {

          List<?> rawValues = (List<?>) filterValue;

          // A list wrapped in another list is unwrapped
          if (!rawValues.isEmpty() && rawValues.get(0) instanceof List) {
            rawValues = (List<?>) rawValues.get(0);
          }

          return Filters.in(documentField, rawValues);
        } else {
          // A non-list inlist value falls through to the unsupported exception below.
          break;
        }
      default:
        break;
    }

    throw new UnsupportedOperationException("Filter " + filter.getOperator() + " not handled yet");
  }

}
