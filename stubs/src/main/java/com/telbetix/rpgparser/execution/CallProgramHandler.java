/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.functions.Function3;

/**
 * Runs a program call before the interpreter looks the program up: it answers the values of the
 * parameters after the call, in their order, or null to leave the call to the interpreter.
 */
public class CallProgramHandler {
    private final Function3<String, SystemInterface, LinkedHashMap<String, Value>, List<Value>> handleCall;

    public CallProgramHandler(Function3<String, SystemInterface, LinkedHashMap<String, Value>, List<Value>> handleCall) {
        this.handleCall = handleCall;
    }

    public Function3<String, SystemInterface, LinkedHashMap<String, Value>, List<Value>> getHandleCall() {
        return handleCall;
    }
}
