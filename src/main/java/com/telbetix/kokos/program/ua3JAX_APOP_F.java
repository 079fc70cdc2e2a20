/*
 * Ends popup mode by resetting the last JAX context element to NULL. Later ua3JAX_ADDO calls then
 * print nodes as data nodes instead of buttons, and parameters are returned unchanged.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.JaxContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_APOP_F extends KokosProgram {
    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        // set the last jax context element to null
        getJaxContext().setLastJaxContextElement(JaxContext.JAX_CONTEXT_ELEMENTS.NULL);
        return params;
    }
}
