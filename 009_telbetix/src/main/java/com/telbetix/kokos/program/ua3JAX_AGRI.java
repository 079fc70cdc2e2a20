/*
 * Reads column definitions packed as fixed-width text lines in the "£JAXSWK" array, prints one
 * data column per line, then adds all their cell arguments to the JAX context's cell argument map.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;
import com.telbetix.rpgparser.interpreter.ArrayValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_AGRI extends KokosProgram {

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        ArrayValue swk = params.get("£JAXSWK").asArray();

        LinkedHashMap<String, LegacyTelbetixCellConverterArgs> argsMap = new LinkedHashMap<>();

        for (Value element : swk.elements()) {
            String line = element.asString().getValue();
            // The first blank element ends the batch; any elements after it are ignored.
            if (line.isBlank()) {
                break;
            }

            // pad to the fixed record width so the substrings below stay in range
            line = line + (" ".repeat(100 - line.length()));

            // Offsets: id 0-9, text 10-38, object 39-59, io 60, length 61-64, fill from 67;
            // characters 65 and 66 are not read. A line over 100 characters gives repeat a
            // negative count, which throws.
            String id = line.substring(0, 10).trim();
            String text = line.substring(10, 39).trim();

            var args = new LegacyTelbetixCellConverterArgs();
            args.setOgg(line.substring(39, 60).trim());
            args.setIo(line.substring(60, 61).trim());
            args.setLun(line.substring(61, 65).trim());
            args.setFill(line.substring(67).trim());

            var column = LegacyTelbetixColumnConverter.convert(id, text, args);
            getTelbetixDataStructurePrinter().printTelbetixDataColumn(getOut(), column);
            argsMap.put(id, args);
        }
        // Merged only after every line converted, so an exception midway leaves the context map
        // untouched although earlier columns were printed; a repeated id keeps its last line's
        // arguments.
        getJaxContext().getCellArgsMap().putAll(argsMap);
        return params;
    }

}
