package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The text of a value in an SQL statement: a number in plain notation for numeric types, else the
 * value's text with its quotes doubled, for the caller to put between quotes; null stays null.
 */
public final class SqlLiterals {

    private SqlLiterals() {
    }

    public static String format(DataTypeDefinition dataType, Object value) {
        if (value == null) {
            return null;
        }
        if (dataType.isNumeric()) {
            // The number is written in plain notation, e.g. "1E+3" gives "1000"; text that isn't a
            // number throws NumberFormatException.
            return new BigDecimal(value.toString().trim()).toPlainString();
        }
        // A Date is written as Timestamp text, yyyy-mm-dd hh:mm:ss.f, in the JVM's default time
        // zone.
        String text = value instanceof Date date ? new Timestamp(date.getTime()).toString() : value.toString();
        return text.replace("'", "''");
    }
}
