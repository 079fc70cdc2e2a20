/*
 * Prints one message exactly as ua3JAX_AMES does, but fills the program entry through the helper
 * registered as "£JAX_BMES".
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_BMES extends KokosProgram {
    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        // The helper name is the only difference from ua3JAX_AMES; message fields are read by the
        // shared createMessage.
        RpgProgramHelper programHelper = getRpgProgramHelper("£JAX_BMES");
        RpgProgramHelper.ProgramEntry entry = programHelper.newProgramEntryByParams(params);

        getTelbetixDataStructurePrinter().printMessage(new TelbetixMessage[]{ua3JAX_AMES.createMessage(entry)});

        return params;
    }
}
