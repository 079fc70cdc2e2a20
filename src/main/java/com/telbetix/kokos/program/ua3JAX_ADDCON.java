/*
 * Prints the trimmed text of parameter £JAXCP on the program output as a single data node and
 * returns the parameter map unchanged.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_ADDCON extends KokosProgram {

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> paramsMap, ExecutionContext context) throws Exception {
		// The parameter must be present; a missing key makes get return null and the call fail.
		String text = paramsMap.get("£JAXCP").asString().getValue().trim();
		getTelbetixDataStructurePrinter().printTelbetixDataNode(
			getOut(),
			TelbetixDataNodeBuilder.builder().value(text).build(),
			false);
        return paramsMap;
    }

}
