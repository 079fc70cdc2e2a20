package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Takes the CALLs of an RPG program that another language serves: a program of another micro
 * executor or a Java program, both found through the ProgramCaller. A program neither serves is
 * left to the interpreter, which finds its RPG source.
 */
public class PolyglotProgramHandler {
    private final ProgramCaller programCaller;

    public PolyglotProgramHandler(ProgramCaller programCaller) {
        this.programCaller = programCaller;
    }

    /** The parameters after the call, in order; null when the program is RPG. */
    public List<Value> handleCall(String programName, SystemInterface systemInterface, LinkedHashMap<String, Value> params) throws Exception {
        // The third argument always yields null. A null result from the caller becomes a null
        // return.
        LinkedHashMap<String, Value> result = programCaller.call(programName, params, () -> null);
        // values() follows the LinkedHashMap's insertion order, so the returned parameters keep
        // their call order.
        return result == null ? null : new ArrayList<>(result.values());
    }
}
