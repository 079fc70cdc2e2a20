/*
 * Applies a G.SET line's quoted key/value attributes to the component most recently added by G.SUB
 * in the current section, stored under a three-letter component code.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.SectionComponent;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

/**
 * Instructions for components (SubSch and Window) (G.SET) ex. {
 * G.SET_"styleName"_"values"_ }
 **/
public class SchSetInterpreter extends SchStatementInterpreter {

    public SchSetInterpreter() {

        handledPrefixes.add(Prefix.G);

        handledCommands.add(Command.SET);

    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {

        // The code is the characters at indexes 8 to 10 and the attributes are parsed from index
        // 11 on, so the line needs at least 11 characters; a UCF suffix replaces the code with
        // SCH.
        String component = line.substring(8, 11);

        if (this.getSuffix(line) == Suffix.UCF) {
            component = "SCH";
        }

        Map<String, SchSection> sections = context.getSectionsMap();
        String currentSection = context.getCurrentSectionName();
        int currentSubId = context.getCurrentSubId();

        Map<String, String> attributes = RegexManager
                .parseKeyValueBetweenQuotes(line.substring(11));
        SectionComponent cmp = sections.get(currentSection).getComponents()
                .get(currentSubId);
        cmp.setComponentSetup(component, attributes);
    }

}
