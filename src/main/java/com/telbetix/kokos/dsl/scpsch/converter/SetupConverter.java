package com.telbetix.kokos.dsl.scpsch.converter;

import com.telbetix.kokos.sdk.model.data.SchSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.List;
import java.util.Map;

import static com.telbetix.kokos.sdk.model.data.TelbetixVariable.TelbetixVariableType.SCH;

public class SetupConverter {

    /**
     * Parses a variable configuration from the given line and adds it to the list of TelbetixVariable.
     * @param line Line containing variable configuration.
     * @param variables List to which the parsed variables will be added.
     */
    public static void parseVariables(String line, List<TelbetixVariable> variables) {
        // The first 12 characters are the statement head; only the quoted attributes after it are
        // parsed.
        Map<String, String> args = RegexManager.parseKeyValueBetweenQuotes(line.substring(12));

        args.forEach((key, value) -> {
            switch (key.toLowerCase()) {
                case "sch.var":
                    // One Sch.Var attribute can hold several Name(Value) pairs, and each pair
                    // becomes its own SCH-typed variable appended to the list.
                    Map<String, String> keyValueVar = RegexManager.parseKeyValueBetweenBrackets(value);
                    keyValueVar.forEach((varName, varValue) -> {
                        TelbetixVariable var = new TelbetixVariable();
                        var.setName(varName);
                        var.setValue(varValue);
                        var.setType(SCH);
                        variables.add(var);
                    });
                    break;

                default:
                    break;
            }
        });
    }

    /**
     * Parses the SchSetup from the given line and set it.
     * @param line Line containing SchSetup configuration.
     * @param schSetup SchSetup to be set.
     */
    public static void parseSchSetup(String line, SchSetup schSetup) {
        // Only the Menu attribute is read; any other quoted key is dropped.
        Map<String, String> args = RegexManager.parseKeyValueBetweenQuotes(line.substring(12));
        args.forEach((key, value) -> {
            switch (key.toLowerCase()) {
                case "menu":
                    schSetup.setMenu(value);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * An empty list yields an empty string, not an empty Variables element. Only SCH-typed
     * variables are written, so a list with none of them yields "<Variables></Variables>".
     */
    public static String variablesToXml(List<TelbetixVariable> variables) {
        StringBuilder xml = new StringBuilder();
        if (!variables.isEmpty()) {
            xml.append("<Variables>");
            for (TelbetixVariable var : variables) {
                if (var.getType().equals(SCH)) {
                    // The name and value are written without escaping, so quotes or angle brackets
                    // in them end up verbatim in the XML.
                    xml.append("<SetVar Sch.Var=\"").append(var.getName()).append("(").append(var.getValue()).append(")\"").append(" />");
                }
            }
            xml.append("</Variables>");
        }
        return xml.toString();
    }

    /**
     * Converts an SchSetup object to its XML representation.
     * @param schSetup SchSetup to be converted.
     * @return XML representation of the SchSetup.
     */
    public static String schSetupToXml(SchSetup schSetup) {
        StringBuilder xml = new StringBuilder();
        xml.append("<Setup>");
        xml.append("<Program>");
        xml.append("<EXD>");
        if (schSetup.getMenu() != null) {
            xml.append("<LAY Menu=\"").append(schSetup.getMenu()).append("\" />");
        }
        xml.append("</EXD>");
        xml.append("</Program>");
        xml.append("</Setup>");
        return xml.toString();
    }

}
