/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.util.LinkedHashMap;
import java.util.List;

/** A callable program: an interpreted RPG source or a Java class. */
public interface Program {

    List<ProgramParam> params();

    List<Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> params);
}
