package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.ComponentDynamism;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.List;
import java.util.Map;

/**
 * Interpreter class for handling Dynamism (DIN) statement in SCH.
 * The ::G.DIN statement is used to define and trigger dynamic actions within a section.
 */
public class SchDinInterpreter extends SchStatementInterpreter {

    /**
     * Registers this interpreter for G-prefixed DIN statements.
     */
    public SchDinInterpreter() {
        handledPrefixes.add(Prefix.G);
        handledCommands.add(Command.DIN);
    }

    /**
     * Interprets a Dynamism (DIN) statement.
     *
     * @param line The line containing the Dynamism (DIN) statement.
     * @param context The context in which the statement is interpreted.
     * @throws Exception If an error occurs during interpretation.
     */
    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        // Parse the attributes from the given line into a map.
        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(line.substring(8));

        // Get the current sections and section name from the context.
        Map<String, SchSection> sections = context.getSectionsMap();
        // The dynamism is attached to the component at the current section and sub id, so both
        // must already exist in the sections map.
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        // Initialize the ComponentDynamism object and parse variables.
        ComponentDynamism dynamism = new ComponentDynamism();
        // Variables are parsed from the whole attribute map before the loop, independently of the
        // keys handled below.
        dynamism.setVariables(SchVarInterpreter.parseVariableExpression(attributes));

        // Process each attribute and set corresponding properties in the ComponentDynamism object.
        for (String key : attributes.keySet()) {
            String value = attributes.get(key);
            switch (key.toLowerCase()) {
                case "when":
                    // Set the event trigger for the Dynamism.
                    dynamism.setEvent(value.toLowerCase());
                    break;
                case "where":
                    // Set the target names for the Dynamism.
                    dynamism.setTargets(List.of(value.split(",")));
                    break;
                case "exec":
                    // Set the execution command for the Dynamism.
                    dynamism.setExec(value);
                    break;
                case "enabled":
                    // Set the enabled property for the Dynamism.
                    dynamism.setEnabled(value);
                    break;
                case "focus":
                    // Set the focus property for the Dynamism.
                    dynamism.setFocus(value);
                    break;
                default:
                    break;
            }
        }

        // Add the created dynamism to the component's dynamism list.
        sections.get(sectionName).getComponents().get(subId).getDynamisms().add(dynamism);
    }

}
