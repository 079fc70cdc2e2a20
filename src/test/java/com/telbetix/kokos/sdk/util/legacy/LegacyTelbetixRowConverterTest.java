package com.telbetix.kokos.sdk.util.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A legacy row ("Fld", fields split at "|" and matched to the columns in order) converted into
 * cells by the columns' objects: codes trimmed at the right, D8 dates as yyyy-MM-dd, numbers with
 * the trailing sign and the separators of the column.
 */
class LegacyTelbetixRowConverterTest {

    private static LegacyTelbetixCellConverterArgs column(String ogg) {
        LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();
        args.setOgg(ogg);
        return args;
    }

    @Test
    void theFieldsOfALegacyRowBecomeCellsTypedByTheirColumnsObjects() throws Exception {
        LegacyTelbetixCellConverterArgs amount = column("NR");
        amount.setLun("7;2");
        amount.setDecimalSeparator(",");
        amount.setGroupingSeparator(".");
        // A LinkedHashMap, because fields are matched to columns in insertion order, which Map.of
        // does not keep.
        Map<String, LegacyTelbetixCellConverterArgs> columns = new LinkedHashMap<>();
        columns.put("CODE", column("CNCLI"));
        columns.put("DAY", column("D8*YYMD"));
        columns.put("ZERO", column("D8*YYMD"));
        columns.put("AMOUNT", amount);
        columns.put("MISSING", column(""));

        // For "ACME  |20240131|00000000|1.234,5-": the code is trimmed to "ACME", and the date
        // becomes "2024-01-31". With "." grouping and "," decimals, the number becomes -1234.5
        // from its trailing minus.
        TelbetixDataRow row = LegacyTelbetixRowConverter.convert("ACME  |20240131|00000000|1.234,5-", columns);

        assertEquals("ACME", row.getCells().get("CODE").getValue());
        // The object CNCLI is split into type "CN" and parameter "CLI".
        assertEquals("CN", row.getCells().get("CODE").getObj().getT());
        assertEquals("CLI", row.getCells().get("CODE").getObj().getP());
        assertEquals("2024-01-31", row.getCells().get("DAY").getValue());
        assertEquals("", row.getCells().get("ZERO").getValue(), "a date of zeros is empty");
        assertEquals("-1234.5", row.getCells().get("AMOUNT").getValue());
        assertEquals("", row.getCells().get("MISSING").getValue(), "a column past the fields is empty");
        // With no columns there is no row, only null.
        assertNull(LegacyTelbetixRowConverter.convert("A|B", Map.of()), "no columns, no row");
    }
}
