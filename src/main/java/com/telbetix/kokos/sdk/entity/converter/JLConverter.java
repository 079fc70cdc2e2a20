/*
 * Implements EntityConverter for JL attributes. Writing joins the list elements into one string.
 * Reading splits the string on ";" and parses each piece according to the data type of the items
 * definition, returning a new mutable list. The date pattern is the same in both directions, so
 * dates round-trip only to the day and the time of day is lost.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

/**
 * Converts JL lists to and from a single string joined with ";". Nulls are dropped when writing,
 * and elements are written with toString, except dates, which are written as dd/MM/yyyy.
 */
public class JLConverter  implements EntityConverter {
    @Override
    public String valueToCellValue(EntityOavDefinition def,Object value) throws  EntityConverterException {
        if(value == null) return "";
        // Any non-list value throws. An element whose text contains ";" will read back as several
        // elements.
        if(value instanceof List) {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe
            // and this converter is shared statically. It uses the default time zone.
            var dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            return ((List<?>) value).stream()
                    .filter(Objects::nonNull)
                    .map(v -> v instanceof Date date ? dateFormat.format(date) : v.toString())
                    .collect(Collectors.joining(";"));
        }else {
            throw new EntityConverterException("Value is not a list");
        }
    }

    @Override
    public Object cellValueToValue(EntityOavDefinition def, Object value) throws EntityConverterException {
        // The array check comes before the null check, so even a null value throws when the data
        // type is not an array.
        if(!def.getDataType().isArray()) {
            throw  new EntityConverterException("Data type for field " + def.getDescription() + " isn't an array");
        }
        if(value == null) {
            return new ArrayList<>();
        }
        if (value instanceof String stringValue) {
            if(stringValue.isBlank()){
                return new ArrayList<>();
            }
            // String.split drops trailing empty pieces, so "a;b;" gives two pieces. An empty
            // middle piece, as in "1;;2", is kept and makes the numeric parsers throw. Pieces are
            // not trimmed, except in the OBJECT_ID case.
            String[] values = stringValue.split(";");
            switch (def.getItems().getDataType()) {
                case BOOLEAN -> {
                    List<Boolean> booleanList = new ArrayList<>();
                    for (String v : values) {
                        // Boolean.valueOf gives true only for "true", ignoring case, so "1" or
                        // "yes" becomes false.
                        booleanList.add(Boolean.valueOf(v));
                    }
                    return booleanList;
                }
                case LONG -> {
                    List<Long> longList = new ArrayList<>();
                    for (String v : values) {
                        longList.add(Long.valueOf(v));
                    }
                    return longList;
                }
                case INTEGER -> {
                    List<Integer> integerList = new ArrayList<>();
                    for (String v : values) {
                        integerList.add(Integer.valueOf(v));
                    }
                    return integerList;
                }
                case DECIMAL -> {
                    List<Double> decimalList = new ArrayList<>();
                    for (String v : values) {
                        decimalList.add(Double.valueOf(v));
                    }
                    return decimalList;
                }
                case DATE -> {
                    try {
                        List<Date> dateList = new ArrayList<>();
                        // The default lenient parsing rolls over out-of-range day or month numbers
                        // instead of failing.
                        var dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        for (String v : values) {
                            dateList.add(dateFormat.parse(v));
                        }
                        return dateList;
                    } catch (Exception e) {
                        throw new EntityConverterException("Error parsing date: " + Arrays.toString(values),e);
                    }
                }
                case STRING -> {
                    // The fixed-size Arrays.asList view is copied so that the result can be
                    // modified.
                    return new ArrayList<String>(Arrays.asList(values));
                }
                case OBJECT_ID -> {
                    List<ObjectId> objIdList = new ArrayList<>();
                    for (String v : values) {
                        // Blank pieces are skipped and the others trimmed. An invalid hex id makes
                        // ObjectId throw IllegalArgumentException.
                        if(!v.isBlank()) {
                            objIdList.add(new ObjectId(v.trim()));
                        }
                    }
                    return objIdList;
                }
                // UnsupportedOperationException is not caught by EntityConverterManager, so it
                // reaches the caller unchanged.
                default -> throw new UnsupportedOperationException("Unable to convert JL to List for oav " + def.getDescription());
            }
        }else {
            throw new EntityConverterException("JL Value must be a string");
        }
    }

}
