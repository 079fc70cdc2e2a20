/*
 * Opens a new section. parseLine reads the Pos, Dim and Type tokens into fields and derives the
 * layout and parent name from the position. interpret then stores a SchSection under that name,
 * appends a matching Sez to the section list and makes it the current section.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.dsl.scpsch.model.Sez;
import com.telbetix.kokos.sdk.model.data.SchSection;

import java.util.ArrayList;
import java.util.Map;

/**
 * Build the section(s) instance for json tree (G.SEZ)
 **/
public class SchSezInterpreter extends SchStatementInterpreter {

    private String name;
    private String dim;
    private String fatherAtt;
    private String dimAtt;
    private String layout;
    private String type;

    public SchSezInterpreter() {

        handledPrefixes.add(Prefix.G);

        handledCommands.add(Command.SEZ);

    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {

        // Resetting to -1 lets the next G.SUB take index 0, its position in this section's fresh
        // component list.
        context.setCurrentSubId(-1);
        // Cleared so that a line without Dim or Type does not inherit an earlier section's values.
        dim = null;
        type = null;

        Map<String, SchSection> sections = context.getSectionsMap();

        this.parseLine(line);
        SchSection sEntry = new SchSection();

        sEntry.setId(this.name);
        sEntry.setDim(dim);
        sEntry.setType(this.type);
        sEntry.setSections(new ArrayList<>());
        sEntry.setComponents(new ArrayList<>());
        Sez sez = new Sez();
        sez.setName(this.name);
        sez.setDim(this.dim);
        sez.setDimAtt(this.dimAtt);
        sez.setFatherAtt(this.fatherAtt);
        sez.setLayout(this.layout);

        context.getSectionList().add(sez);
        context.setCurrentSectionName(name);
        sections.put(name, sEntry);

    }

    /**
     * Tokens after the first are read as Name(value); for example, "G.SEZ Pos(A1) Dim(30)" gives
     * name A1 and dim 30. Each token needs a "(", and values cannot contain spaces.
     */
    public void parseLine(String line) {
        String[] tokens = line.split(" ");
        for (int i = 1; i < tokens.length; i++) {
            switch (tokens[i].substring(0, tokens[i].indexOf("("))) {
                case "Pos":
                    name = tokens[i].substring(tokens[i].indexOf("(") + 1, tokens[i].indexOf(")"));
                    break;
                case "Dim":
                    dim = tokens[i].substring(tokens[i].indexOf("(") + 1, tokens[i].indexOf(")"));
                    break;
                case "Type":
                    type = tokens[i].substring(tokens[i].indexOf("(") + 1, tokens[i].indexOf(")"));
                    break;
                default:
                    break;
            }
        }
        this.findLayout();
        this.findFatherAtt();
    }

    /**
     * The parent name is the position minus its last character, so A1 gives A, and a one-character
     * name gives an empty string.
     */
    public void findFatherAtt() {
        if (name.length() > 1) {
            fatherAtt = name.substring(0, name.length() - 1);
        } else {
            fatherAtt = "";
        }
    }

    /**
     * A trailing digit, as in A1, gives Top and column; otherwise, as in A, the parse throws and
     * the catch picks Left and row.
     */
    public void findLayout() {
        try {
            Integer.parseInt(String.valueOf(name.charAt(name.length() - 1)));
            dimAtt = "Top";
            layout = "column";
        } catch (Exception e) {
            dimAtt = "Left";
            layout = "row";
        }
    }

}
