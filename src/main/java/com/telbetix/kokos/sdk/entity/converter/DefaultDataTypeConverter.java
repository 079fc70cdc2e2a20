/*
 * Converts attribute values to and from their string cell form, choosing the parse rule from the
 * attribute's data type. Writing turns null into an empty string, documents and lists into JSON,
 * dates into day/month/year, and anything else into toString. Reading strips brackets and splits
 * on commas for array types, and parses scalars one by one. Blank numbers become zero and blank
 * ids become null. Conversion errors inside the try blocks are rethrown as
 * EntityConverterException.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

public class DefaultDataTypeConverter implements EntityConverter {

    /**
     * Any failure, including JSON serialisation, is rethrown as EntityConverterException with the
     * cause attached.
     */
    @Override
    public String valueToCellValue(EntityOavDefinition def, Object value) throws EntityConverterException {
        try {
            if (value == null) {
                return "";
            } else if (value instanceof Document || value instanceof List) {
                return (ObjectMapperWrapper.getWriter().writeValueAsString(value));
            } else if (value instanceof Date) {
                // The same day/month/year form that cellValueToValue parses.
                return new SimpleDateFormat("dd/MM/yyyy").format((Date) value);
            } else {
                return value.toString();
            }
        } catch (Exception e) {
            throw new EntityConverterException("Can't convert value to Cell Value", e);
        }
    }

    /**
     * The cast sits before the try, so a cell value that is not a String fails with
     * ClassCastException instead of being wrapped. A null cell returns null for every data type.
     */
    @Override
    public Object cellValueToValue(EntityOavDefinition oavDefinition, Object cellValue) throws EntityConverterException {
        String value = (String) cellValue;
        try {
            if(value == null) return null;

            if (oavDefinition.getDataType().isArray()) {
                // Every bracket is removed, not only the outer pair, so [1,2] becomes 1,2, and []
                // or [ ] yields an empty list.
                value = value.replace("[", "").replace("]", "");
                if (value.isBlank()) {
                    return new ArrayList<>();
                }
                // The split does not trim elements, so 1, 2 gives " 2", which Integer.valueOf and
                // Long.valueOf reject and which Boolean.valueOf turns into false. A comma inside a
                // string element also splits it.
                String[] values = value.split(",");
                switch (oavDefinition.getDataType()) {
                    case BOOLEAN_ARRAY: {
                        List<Boolean> booleanList = new ArrayList<>();
                        for (String v : values) {
                            // Boolean.valueOf never fails: anything but a case-insensitive true
                            // becomes false.
                            booleanList.add(Boolean.valueOf(v));
                        }
                        return booleanList;
                    }
                    case DATE_ARRAY: {
                        List<Date> dateList = new ArrayList<>();
                        // SimpleDateFormat is lenient by default, so an out-of-range day or month
                        // rolls over instead of failing.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        for (String v : values) {
                            dateList.add(dateFormat.parse(v));
                        }
                        return dateList;
                    }
                    case DECIMAL_ARRAY: {
                        List<Double> decimalList = new ArrayList<>();
                        for (String v : values) {
                            decimalList.add(Double.valueOf(v));
                        }
                        return decimalList;
                    }
                    case INTEGER_ARRAY: {
                        List<Integer> integerList = new ArrayList<>();
                        for (String v : values) {
                            integerList.add(Integer.valueOf(v));
                        }
                        return integerList;
                    }
                    case LONG_ARRAY: {
                        List<Long> longList = new ArrayList<>();
                        for (String v : values) {
                            longList.add(Long.valueOf(v));
                        }
                        return longList;
                    }
                    case OBJECT_ID_ARRAY: {
                        List<ObjectId> objIdList = new ArrayList<>();
                        for (String v : values) {
                            // Unlike the other array types, blank elements are dropped here
                            // instead of failing to parse.
                            if (!v.isBlank()) {
                                objIdList.add(new ObjectId(v));
                            }
                        }
                        return objIdList;
                    }
                    case STRING_ARRAY: {
                        // Elements written by valueToCellValue as JSON strings lose their quotes.
                        List<String> stringList = new ArrayList<>();
                        for (String v : values) {
                            // For example "a" with its quotes becomes a. A lone quote character is
                            // kept because it is shorter than two characters.
                            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                                v = v.substring(1, v.length() - 1);
                            }
                            stringList.add(v);
                        }
                        return stringList;
                    }
                    // OBJECT_ARRAY is the only array type without a case, so it ends here, and the
                    // outer catch wraps the exception.
                    default:
                        throw new UnsupportedOperationException("Unmanaged data type " + oavDefinition.getDataType());
                }
            } else {
                switch (oavDefinition.getDataType()) {
                    case BOOLEAN:
                        // parseBoolean returns false for blank or unrecognised text.
                        return Boolean.parseBoolean(value);
                    case DATE:
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                        return format.parse(value);
                    case DECIMAL:
                        // A blank cell parses as zero: an empty string gives 0.0 here and 0 for
                        // INTEGER and LONG.
                        return Double.valueOf(value.isBlank() ? "0" : value);
                    case INTEGER:
                        return Integer.valueOf(value.isBlank() ? "0" : value);
                    case LONG:
                        return Long.valueOf(value.isBlank() ? "0" : value);
                    case OBJECT_ID:

                        // Returning null clears the attribute once applyValues stores it.
                        if(value.isBlank()) return null;

                        // A hex string shorter than 24 characters is right-padded with zeros: abc
                        // becomes abc followed by 21 zeros. A hex string longer than 24 gives a
                        // negative fill count, so the char array throws and the outer catch wraps
                        // it. Non-hex text comes back as the plain String, not an ObjectId.
                        try {
                            return new ObjectId(value);
                        } catch (IllegalArgumentException e) {
                            // la stringa sorgente è composta da soli caratteri esadecimali (quindi potenzialmente parte di un id...)
                            boolean checkOnlyHexa = Pattern.matches("^[0-9A-Fa-f]+$", value);
                            if (checkOnlyHexa) {
                                // calcolo quanti caratteri mancano alla stringa per arrivare alla lunghezza di un id mongodb (24)
                                int fillCount = 24-value.length();

                                // costruisco una stringa di zero della lunghezza trovata
                                String fillString = new String(new char[fillCount]).replace('\0', '0');

                                // concateno il valore iniziale con la stringa composta da zeri
                                String resultString = value + fillString;

                                // ora dovrei ottenere una stringa compatibile con un ObjectID
                                return new ObjectId(resultString);
                            } else {
                                // non è una stringa esadecimale: restituisco la stringa di partenza
                                return value;
                            }
                        }
                    // Blank text is returned unchanged for these two types.
                    case STRING:
                    case OBJECT:
                        return value;
                    default:
                        throw new UnsupportedOperationException("Unmanaged data type " + oavDefinition.getDataType());
                }
            }
        } catch (Exception e) {
            throw new EntityConverterException(e.getMessage(), e);
        }
    }
}
