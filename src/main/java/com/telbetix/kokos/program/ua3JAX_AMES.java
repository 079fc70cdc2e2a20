/*
 * Builds a single message from one program entry and prints it. The static createMessage is shared
 * with ua3JAX_BMES, so both programs read the same message fields.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_AMES extends KokosProgram {

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        // The helper is looked up under the name "£JAX_AMES", and the entry is filled from the
        // incoming parameters.
        RpgProgramHelper programHelper = getRpgProgramHelper("£JAX_AMES");
        RpgProgramHelper.ProgramEntry entry = programHelper.newProgramEntryByParams(params);

        // The message is printed as a one-element array.
        getTelbetixDataStructurePrinter().printMessage(new TelbetixMessage[]{createMessage(entry)});

        return params;
    }

    /**
     * Reads gravity, text and mode from the £JAXDSMSG structure, trimming each value. Gravity and
     * mode strings go through their enums' fromString, so their padded fixed-length values are
     * trimmed before conversion.
     */
    public static TelbetixMessage createMessage(RpgProgramHelper.ProgramEntry entry) {
        return TelbetixMessageBuilder.builder()
                .gravity(TelbetixMessage.TelbetixMessageGravity.fromString(entry.getFieldValue("£JAXDSMSG", "£JAXMGRA").asString().getValue().trim()))
                .message(entry.getFieldValue("£JAXDSMSG", "£JAXMTXT").asString().getValue().trim())
                .mode(TelbetixMessage.TelbetixMessageMode.fromString(entry.getFieldValue("£JAXDSMSG", "£JAXMMOD").asString().getValue().trim()))
                .build();
    }
}
