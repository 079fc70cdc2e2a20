/*
 * Reads an array of fixed-width column definitions, printing one data column per entry in array
 * order. For each entry it also records cell arguments (object key and io flag) under the column
 * id. After the loop these go into the JAX context's cell-argument map, where ua3JAX_ARIG and
 * ua3JAX_ADDO use them when converting rows and nodes.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverterArgs;
import com.telbetix.rpgparser.interpreter.ArrayValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_AGRI extends KokosProgram {
    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        // The £JAXSWK key must be present: a missing key gives null and this call throws.
        ArrayValue swk = params.get("£JAXSWK").asArray();

        LinkedHashMap<String, LegacyTelbetixCellConverterArgs> argsMap = new LinkedHashMap<>();
        
        for (Value el : swk.elements()) {
            String c = el.asString().getValue();

            if (c.isBlank()) {
                // The first blank entry ends the list, so any later entries are never read.
                break;
            }

            // pad the string to 100 chars
            c = c + " ".repeat(100 - c.length());

            // get fields
            String id = c.substring(0, 10).trim();
            // After padding, the layout is id 0–9, text 10–38, object 39–59, io 60, length 61–64
            // and fill from 67 on; positions 65–66 are not read. An entry longer than 100
            // characters makes the padding's repeat count negative, and repeat then throws.
            String text = c.substring(10, 39).trim();
            String ogg = c.substring(39, 60).trim();
            String io = c.substring(60, 61).trim();
            String lun = c.substring(61, 65).trim();
            String fill = c.substring(67).trim();

            LegacyTelbetixColumnConverterArgs args = new LegacyTelbetixColumnConverterArgs();
            args.setOgg(ogg);
            args.setIo(io);
            args.setLun(lun);
            args.setFill(fill);

            LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();
            cellArgs.setOgg(ogg);
            // This is the same slice as io, so the cell and column arguments carry identical io
            // values.
            cellArgs.setIo(c.substring(60, 61).trim());

            // Each column is printed as soon as it is parsed, before any map update.
            getTelbetixDataStructurePrinter().printTelbetixDataColumn(getOut(), LegacyTelbetixColumnConverter.convert(id, text, args));

            // add cellArgs to the map
            argsMap.put(id, cellArgs);
        }

        // The map is merged only after the loop. A repeated id keeps its last entry, and an id
        // already in the context map is replaced.
        getJaxContext().getCellArgsMap().putAll(argsMap);

        return params;
    }
}
