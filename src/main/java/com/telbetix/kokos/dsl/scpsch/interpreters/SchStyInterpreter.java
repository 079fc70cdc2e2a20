package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchStyle;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Style definition (G.STY) ex. { G.STY_"styleName"_"values"_ }
 **/
public class SchStyInterpreter extends SchStatementInterpreter {

    public SchStyInterpreter() {

        handledPrefixes.add(Prefix.G);

        handledCommands.add(Command.STY);

    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        ArrayList<SchStyle> styles = context.getStyles();
        // The offset 6 skips "G.STY" plus one separator.
        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(line.substring(line.indexOf("G.STY") + 6));
        SchStyle style = new SchStyle();
        Map<String, String> valuesMap = new HashMap<>();
        // Check which values are in attributes, get the value of "name" tag
        for (String key : attributes.keySet()) {
            String value = attributes.get(key);
            // if the tag is "name" set style's name
            if (key.toLowerCase().equals("name")) {
                style.setName(value);
            } else {
                // if the tag isn't "name" put it in the map of values
                valuesMap.put(key, value);
            }
        }
        style.setValue(valuesMap);
        styles.add(style);
    }

}
