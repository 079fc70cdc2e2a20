/*
 * Starts popup mode by setting the last JAX context element to POPUP. Until ua3JAX_APOP_F resets
 * it, ua3JAX_ADDO prints each node as a button.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.JaxContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_APOP_I extends KokosProgram {
    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        // set the last jax context element to popup
        getJaxContext().setLastJaxContextElement(JaxContext.JAX_CONTEXT_ELEMENTS.POPUP);
        return params;
    }
}
