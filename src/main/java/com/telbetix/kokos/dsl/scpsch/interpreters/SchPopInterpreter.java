/*
 * Turns popup-command lines into button nodes. A line with the INI or END suffix goes through the
 * switch, and END hands the context's button list to the TelbetixSch via setButtons. Every other
 * line, including the NULL suffix, goes to buildButtons, which appends one TelbetixDataNode to
 * that list. Button lines are therefore expected before the END marker.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * Popup Command
 **/
public class SchPopInterpreter extends SchStatementInterpreter {

    public SchPopInterpreter() {

        handledPrefixes.add(Prefix.I);

        handledCommands.add(Command.POP);

        handledSuffixes.add(Suffix.INI);
        handledSuffixes.add(Suffix.END);
        handledSuffixes.add(Suffix.NULL);

    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {

        Suffix schSuffix = getSuffix(line);
        ArrayList<TelbetixDataNode> buttonList = context.getButtons();
        TelbetixSch telbetixSch = context.getTelbetixSch();
        // INI -> buttons -> list init
        // END -> telbetixSch -> buttons setup
        if (schSuffix.toString().equals("INI") || schSuffix.toString().equals("END")) {
            switch (schSuffix) {
                case INI:
                    buttonList = new ArrayList<>();
                    break;
                case END:
                    telbetixSch.setButtons(buttonList);
                    break;
                default:
                    break;
            }
        } else {
            this.buildButtons(line, buttonList);
        }

    }

    /**
     * Parses the quoted key=value pairs after the command into a Properties table, then copies the
     * known keys onto a new node. For example, the text "Cod=A" "Des=Alpha" becomes
     * Cod=A,Des=Alpha, which yields value A and decode Alpha.
     */
    private void buildButtons(String line, ArrayList<TelbetixDataNode> buttonList) {
        Properties props = new Properties();

        // Skips "I.POP" and the one character after it, then turns each closing quote followed by
        // a space into a comma so that pairs are comma-separated; a comma inside a value therefore
        // also splits it.
        String subline = line.substring(line.indexOf("I.POP") + 6).replace("\" ", ",");
        subline = subline.replace("\"", "");

        String[] splitted = subline.split(",");
        for (String st : splitted) {

            st = st.trim();
            // Only the text up to a second "=" is kept as the value, and a token with no "="
            // stores its key with an empty value. Keys are lowercased while values keep their
            // case, and a repeated key keeps its last value.
            String[] elements = st.split("=");
            if (elements.length == 1) {
                props.put(elements[0].toLowerCase().trim(), "");
            } else {
                props.put(elements[0].toLowerCase().trim(), elements[1]);
            }

        }
        TelbetixDataNode button = new TelbetixDataNode();
        TelbetixDataObj obj = new TelbetixDataObj();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            // Properties iteration order is unspecified, but each key feeds a different setter, so
            // order does not change the result; unknown keys are ignored.
            switch (key) {
                case "tip":
                    obj.setT(value);
                    break;
                case "par":
                    obj.setP(value);
                    break;
                case "cod":
                    button.setValue(value);
                    break;
                case "des":
                    button.setDecode(value);
                    break;
                case "icon":
                    button.setIcon(value);
                    break;
                case "exe":
                    button.setFun(value);
                    break;
                default:
                    break;
            }
        }
        button.setObj(obj);
        // The button is added even when none of its keys matched.
        buttonList.add(button);

    }
}
