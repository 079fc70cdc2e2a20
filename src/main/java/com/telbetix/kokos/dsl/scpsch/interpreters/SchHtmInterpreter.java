/*
 * Handles HTM URL statements by appending, to the current component's data tree, a node whose
 * value is the link text of the line. The current section name and sub id are read from the
 * context, so they must already point at an existing component. The tree is created by the first
 * such statement, and each later one adds one more child.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;

import java.util.Map;

public class SchHtmInterpreter extends SchStatementInterpreter {


    public SchHtmInterpreter() {
        handledPrefixes.add(Prefix.D);
        handledCommands.add(Command.HTM);
        handledSuffixes.add(Suffix.URL);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        Map<String, SchSection> sectionsMap = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        // Creating the tree only when it is absent keeps the nodes that earlier statements added
        // to the same component.
        if (sectionsMap.get(sectionName).getComponents().get(subId).getData() == null) {
            sectionsMap.get(sectionName).getComponents().get(subId).setData(new TelbetixDataTree());
        }

        TelbetixDataNode node = parseDataTree(line);
        sectionsMap.get(sectionName).getComponents().get(subId).getData().asTelbetixDataTree().getChildren().add(node);
    }

    private TelbetixDataNode parseDataTree(String line) {
        // Everything after the first twelve characters, trimmed, is taken as the link, while the
        // node's object type and parameter are always fixed.
        String link = line.substring(12).trim();
        TelbetixDataNode node = new TelbetixDataNode();
        TelbetixDataObj obj = new TelbetixDataObj();

        obj.setT("J1");
        obj.setP("URL");
        node.setValue(link);
        node.setObj(obj);

        return node;
    }
}
