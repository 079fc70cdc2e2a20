/*
 * Parses variable definitions. interpret trims the line, drops its first 11 characters, reads
 * quoted key/value pairs and appends the resulting variables to the context.
 * parseVariableExpression maps each scope key to a variable type, and parseVariables turns that
 * key's bracketed name=value pairs into TelbetixVariable objects.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable.TelbetixVariableType;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Variables definition (VAR) ex. {VAR.SCH_"[varName]=varValue"_ VAR.SCH_"[ varNameV1 = varValueV1 ]_" }
 **/
public class SchVarInterpreter extends SchStatementInterpreter {

    public SchVarInterpreter() {

        handledPrefixes.add(Prefix.S);

        handledCommands.add(Command.VAR);
        handledSuffixes.add(Suffix.VAL);

    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {

        String subString = line.trim().substring(11);

        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(subString);

        // Appends rather than replaces, so variables from earlier VAR lines are kept.
        context.getVariables()
                .addAll(parseVariableExpression(attributes));
    }

    /**
     * Keys are compared lowercased against sch.var, ssc.var, loo.var and sec.var, and others are
     * skipped; an empty map returns an empty list. Being static, it can be used without a context.
     */
    public static List<TelbetixVariable> parseVariableExpression(Map<String, String> attributes) {
        List<TelbetixVariable> variables = new ArrayList<>();
        for (String key : attributes.keySet()) {
            String value = attributes.get(key);
            switch (key.toLowerCase()) {
                case "sch.var":
                    SchVarInterpreter.parseVariables(variables, value, TelbetixVariableType.SCH);
                    break;
                case "ssc.var":
                    SchVarInterpreter.parseVariables(variables, value, TelbetixVariableType.SSC);
                    break;
                case "loo.var":
                    SchVarInterpreter.parseVariables(variables, value, TelbetixVariableType.LOO);
                    break;
                case "sec.var":
                    SchVarInterpreter.parseVariables(variables, value, TelbetixVariableType.SEC);
                    break;
                default:
                    break;
            }
        }
        return variables;
    }

    private static void parseVariables(List<TelbetixVariable> variables, String subString, TelbetixVariableType variableType) {
        // Each bracketed pair becomes one variable of the given type. Names are trimmed but values
        // are stored as returned, and nothing removes duplicates already in the list.
        Map<String, String> vars = RegexManager.parseKeyValueBetweenBrackets(subString);
        vars.forEach((k, v) -> {
            TelbetixVariable variable = new TelbetixVariable();
            variable.setType(variableType);
            variable.setName(k.trim());
            variable.setValue(v);
            variables.add(variable);
        });
    }

}
