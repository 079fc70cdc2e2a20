/*
 * Prints a message whose gravity, text and mode come from the "£JAXDSMSG" data structure of the
 * entry built by the "£JAX_AMES" program helper. createMessage is public and static so ua3JAX_BMES
 * can build the same message from its own entry.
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
        RpgProgramHelper programHelper = getRpgProgramHelper("£JAX_AMES");
        var entry = programHelper.newProgramEntryByParams(params);
        getTelbetixDataStructurePrinter().printMessage(createMessage(entry));
        return params;
    }

    /**
     * Each field is trimmed, and gravity and mode are mapped to their enum values by fromString;
     * all three fields must be present, since their values are read without null checks.
     */
    public static TelbetixMessage createMessage(RpgProgramHelper.ProgramEntry entry) {
        TelbetixMessage message = TelbetixMessageBuilder.builder()
                .gravity(TelbetixMessage.TelbetixMessageGravity.fromString(entry.getFieldValue("£JAXDSMSG", "£JAXMGRA").asString().getValue().trim()))
                .message(entry.getFieldValue("£JAXDSMSG", "£JAXMTXT").asString().getValue().trim())
                .mode(TelbetixMessage.TelbetixMessageMode.fromString(entry.getFieldValue("£JAXDSMSG", "£JAXMMOD").asString().getValue().trim()))
                .build();
        return message;
    }

}
