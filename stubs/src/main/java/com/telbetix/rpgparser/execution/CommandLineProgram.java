/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/** A program ready to be called by name through its system interface. */
public class CommandLineProgram {
    private final String name;
    private final SystemInterface systemInterface;

    public CommandLineProgram(String name, SystemInterface systemInterface) {
        this.name = name;
        this.systemInterface = systemInterface;
    }

    public CommandLineParms singleCall(Map<String, Value> params, Configuration configuration) {
        return MainExecutionContext.INSTANCE.execute(configuration, systemInterface, context -> {
            context.setExecutionProgramName(name);
            Program program = systemInterface.findProgram(name);
            if (program == null) {
                throw new IllegalArgumentException("Program " + name + " not found");
            }
            LinkedHashMap<String, Value> callParams = new LinkedHashMap<>(params);
            program.execute(systemInterface, callParams);
            return new CommandLineParms(callParams);
        });
    }
}
