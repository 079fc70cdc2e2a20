/*
 * Handles the SCH command. A D-prefixed line points the current sub component at a sub-schema by
 * setting its function string. An I-prefixed line empties the context's remaining and new line
 * lists.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.SectionComponent;

import java.util.Map;

/**
 * SCH.Sch command
 **/

public class SchSchInterpreter extends SchStatementInterpreter {

    public SchSchInterpreter() {

        handledPrefixes.add(Prefix.D);
        handledPrefixes.add(Prefix.I);

        handledCommands.add(Command.SCH);

    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        Prefix schPrefix = getPrefix(line);
        Map<String, SchSection> sections = context.getSectionsMap();
        String currentSection = context.getCurrentSectionName();
        int currentSubId = context.getCurrentSubId();
        switch (schPrefix) {
            case D:
                this.buildSubSchJson(context.getScpsch().getScriptName(), line, sections, currentSection, currentSubId);
                break;
            case I:
                // drop all pending and collected lines
                context.getRemainingLines().clear();
                context.getNewLines().clear();
                break;
            default:
                break;
        }

    }

    /**
     * Takes the text between "Nam(" and the next ")" and combines it with the main script name;
     * for example, Nam(ABC) in script X gives F(EXD;*SCO;) 2(MB;SCP_SCH;X) 4(;;ABC). The target is
     * the component at currentSubId, so a G.SUB must come earlier in the section, because G.SEZ
     * resets the index to -1.
     */
    private void buildSubSchJson(String mainFileName, String line, Map<String, SchSection> sections,
            String currentSection, int currentSubId) {
        // subSch call
        String subSch = line.substring(line.indexOf("Nam(") + 4, line.indexOf(")", line.indexOf("Nam(") + 4));
        String subSchFun = "F(EXD;*SCO;) 2(MB;SCP_SCH;" + mainFileName + ") 4(;;" + subSch + ")";
        SectionComponent cmp = sections.get(currentSection).getComponents().get(currentSubId);
        cmp.setFun(subSchFun);
    }

}
