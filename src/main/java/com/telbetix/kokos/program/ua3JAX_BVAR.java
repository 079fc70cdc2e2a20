/*
 * Runs the shared Genericua3JAX_VAR handling under the program name "£JAX_BVAR".
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.util.Genericua3JAX_VAR;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_BVAR extends Genericua3JAX_VAR {
    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        // The name is set on every call, before delegating to the inherited execute.
        setProgramName("£JAX_BVAR");
        return super.execute(params, context);
    }
}
