/*
 * Prints a message exactly as ua3JAX_AMES does, reusing its createMessage, but lays the parameters
 * out with the "£JAX_BMES" program helper, so the "£JAXDSMSG" fields are read from the entry built
 * for that program.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_BMES extends KokosProgram {

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        RpgProgramHelper programHelper = getRpgProgramHelper("£JAX_BMES");
        var entry = programHelper.newProgramEntryByParams(params);
        getTelbetixDataStructurePrinter().printMessage(ua3JAX_AMES.createMessage(entry));
        return params;
    }

}
