/*
 * Converts one row string into a data row, using the cell-argument map that column definitions
 * registered in the JAX context, and prints it.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixRowConverter;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_ARIG extends KokosProgram {
    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        // The value is not trimmed, so its full fixed-width content reaches the converter. A
        // missing £JAXCP key makes this line throw.
        String field = params.get("£JAXCP").asString().getValue();

        TelbetixDataRow row = LegacyTelbetixRowConverter.convert(field, getJaxContext().getCellArgsMap());

        getTelbetixDataStructurePrinter().printTelbetixDataRow(getOut(), row);

        return params;
    }
}
