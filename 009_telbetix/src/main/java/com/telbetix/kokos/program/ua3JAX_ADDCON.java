/*
 * Prints a single data node whose only content is the trimmed value of the "£JAXCP" parameter,
 * passing false as the printer flag, and returns the parameters unchanged. The parameter must be
 * present, because its value is read without a null check.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_ADDCON extends KokosProgram {

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        String value = params.get("£JAXCP").asString().getValue().trim();
        TelbetixDataNode node = TelbetixDataNodeBuilder.builder().value(value).build();
        getTelbetixDataStructurePrinter().printTelbetixDataNode(getOut(), node, false);
        return params;
    }

}
