package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

/**
 * Handles S.EXD.LAY statements and takes only the Title attribute into the TelbetixSch.
 */
public class SchExdInterpreter extends SchStatementInterpreter {

    public SchExdInterpreter() {
        handledPrefixes.add(Prefix.S);
        handledCommands.add(Command.EXD);
        handledSuffixes.add(Suffix.LAY);
    }

    /**
     * Interprets an SCH statement and performs corresponding actions on the TelbetixSch object.
     *
     * @param line The SCH statement to interpret.
     * @param context The interpretation context containing the TelbetixSch object, sections map, and current section information.
     */
    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        // Get the TelbetixSch object from the interpretation context
        TelbetixSch sch = context.getTelbetixSch();

        // Parse the key-value attributes from the line
        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(line.substring(12));

        // Interpret and set the title in the TelbetixSch object
        for (String key : attributes.keySet()) {
            // When several keys differ only in case, the last one iterated sets the title.
            String value = attributes.get(key);

            if (key.equalsIgnoreCase("title")) {
                sch.setTitle(value);
            }
        }

        // Set the updated TelbetixSch object in the interpretation context
        context.setTelbetixSch(sch);
    }

}
