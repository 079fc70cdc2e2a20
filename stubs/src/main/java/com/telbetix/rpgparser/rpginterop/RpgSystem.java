/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.rpginterop;

import com.telbetix.rpgparser.interpreter.RpgProgram;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** The program finders of a system interface, asked in order. */
public class RpgSystem {
    private final List<RpgProgramFinder> programFinders = new CopyOnWriteArrayList<>();

    public void addProgramFinders(List<RpgProgramFinder> finders) {
        finders.stream().filter(finder -> !programFinders.contains(finder)).forEach(programFinders::add);
    }

    public void replaceProgramFinders(List<RpgProgramFinder> finders) {
        programFinders.clear();
        programFinders.addAll(finders);
    }

    public RpgProgram findProgram(String name) {
        return programFinders.stream().map(finder -> finder.findRpgProgram(name)).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
