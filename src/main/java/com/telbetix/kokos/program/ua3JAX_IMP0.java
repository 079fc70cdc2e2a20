/*
 * Writes the data structure initialization to the output, passing the value of getFun(), and
 * returns the parameters unchanged.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_IMP0 extends KokosProgram {
    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        getTelbetixDataStructurePrinter().printTelbetixDataStructureInitialization(getOut(), getFun());
        return params;
    }
}
