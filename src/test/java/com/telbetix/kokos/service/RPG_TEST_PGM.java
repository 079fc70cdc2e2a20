package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosCallableProgram;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Map;

/**
 * A program that a micro executor serves to the RPG programs of another (ProgramCaller's remote
 * path): it answers MSG, greeting NAME from its micro executor.
 */
public class RPG_TEST_PGM extends KokosCallableProgram {

    /**
     * A NAME missing from parameters reads as null and comes out as "Hello null from ..."; the
     * answer is an immutable map with the single key MSG.
     */
    @Override
    public Map<String, String> execute(Map<String, String> parameters, ExecutionContext context) {
        return Map.of("MSG", "Hello " + parameters.get("NAME") + " from " + MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId());
    }
}
