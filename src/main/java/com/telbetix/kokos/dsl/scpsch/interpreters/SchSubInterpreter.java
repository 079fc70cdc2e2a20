/*
 * Adds a component to the current section for each G.SUB line. The context's sub index is bumped
 * first, so it equals the new component's position in that section's list, which later G.SET and
 * D.SCH lines use to find the component.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.SectionComponent;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

/**
 * Build the sub component instance for a section for json tree (G.SUB)
 **/
public class SchSubInterpreter extends SchStatementInterpreter {

    public SchSubInterpreter() {

        handledPrefixes.add(Prefix.G);

        handledCommands.add(Command.SUB);

    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {

        Map<String, SchSection> sections = context.getSectionsMap();
        String currentSection = context.getCurrentSectionName();
        context.setCurrentSubId(context.getCurrentSubId() + 1);
        // The type code is the characters at indexes 8 to 10, replaced by SCH when the suffix is
        // UCF; attributes are parsed from index 11 on.
        String component = line.substring(8, 11);

        if (this.getSuffix(line) == Suffix.UCF) {
            component = "SCH";
        }

        Map<String, String> attributes = RegexManager
                .parseKeyValueBetweenQuotes(line.substring(11));
        SectionComponent sub = new SectionComponent();
        sub.setType(component);
        for (String key : attributes.keySet()) {
            String value = attributes.get(key);
            // Keys match case-insensitively. Load turns false only for the value d in either case,
            // any other value leaves the default, and unknown keys are ignored.
            switch (key.toLowerCase()) {
                case "load":
                    if (value.equalsIgnoreCase("d")) {
                        sub.setLoad(false);
                    }
                    break;
                case "id":
                    sub.setId(value);
                    break;
                case "tit":
                    sub.setTitle(value);
                    break;
                case "toolbarstate":
                    sub.setToolbarState(value);
                    break;
                default:
                    break;
            }

        }

        sections.get(currentSection).getComponents().add(sub);

    }

}
