/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.util.List;

public final class RunnerKt {

    private RunnerKt() {
    }

    /** Makes the finders known to the system interface and returns the named program, ready to call. */
    public static CommandLineProgram getProgram(String name, JavaSystemInterface systemInterface, List<RpgProgramFinder> programFinders) {
        systemInterface.getRpgSystem().addProgramFinders(programFinders);
        return new CommandLineProgram(name, systemInterface);
    }
}
