/*
 * Finds every subtype of SchStatementInterpreter in the interpreters package by classpath scanning
 * and creates one instance of each through its no-argument constructor. It then hands each script
 * line to the first instance whose canInterpret accepts it.
 */
package com.telbetix.kokos.dsl.scpsch.manager;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchInterpreterManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(SchInterpreterManager.class.getName());
    private final List<SchStatementInterpreter> interpreters = new ArrayList<>();

    public SchInterpreterManager() {
        // The scan runs once per manager, so building managers repeatedly repeats the classpath
        // scan.
        Reflections reflections = new Reflections("com.telbetix.kokos.dsl.scpsch.interpreters");
        Set<Class<? extends SchStatementInterpreter>> interpreterClasses = reflections.getSubTypesOf(SchStatementInterpreter.class);

        for (Class<? extends SchStatementInterpreter> clazz : interpreterClasses) {
            try {
                // A class that cannot be built this way, such as an abstract one or one without a
                // no-argument constructor, is logged and skipped, so one bad class never stops
                // construction.
                interpreters.add(clazz.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                LOGGER.error("Error while creating interpreter: {}", clazz.getSimpleName(), e);
            }
        }
        LOGGER.debug("{} Interpreter instances created.", interpreterClasses.size());
    }

    public void interpret(String line, InterpretationContext context) throws Exception {

        // The order follows the Set returned by the scan, so when two interpreters accept a line,
        // this code does not fix which one runs. A line no interpreter accepts is silently
        // ignored.
        for (SchStatementInterpreter interpreter : interpreters) {
            if (interpreter.canInterpret(line)) {
                interpreter.interpret(line.trim(), context);
                break;
            }
        }
    }
}
