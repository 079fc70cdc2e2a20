/*
 * Handles OGG data statements by turning each line into one tree node and appending it to the
 * current component's data tree, which is created on first use. The line's bracketed key-value
 * pairs are collected into converter arguments. T and P go both to the node arguments and,
 * concatenated, to the cell's object string, while the three icon keys are joined with semicolons.
 * The legacy node converter then builds the node, and if it throws, an empty node is appended
 * instead.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverterArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SchOggInterpreter extends SchStatementInterpreter {

    public SchOggInterpreter() {
        handledPrefixes.add(Prefix.D);
        handledCommands.add(Command.OGG);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        Map<String, SchSection> sectionsMap = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        // Creating the tree only when it is absent lets several OGG lines accumulate under one
        // component.
        if(sectionsMap.get(sectionName).getComponents().get(subId).getData() == null) {
            sectionsMap.get(sectionName).getComponents().get(subId).setData(new TelbetixDataTree());
        }

        TelbetixDataNode node = parseDataTree(line);
        sectionsMap.get(sectionName).getComponents().get(subId).getData().asTelbetixDataTree().getChildren().add(node);
    }

    private TelbetixDataNode parseDataTree(String line) {
        Map<String, String> args = RegexManager.parseKeyValueBetweenBrackets(line.substring(7));
        LegacyTelbetixTreeNodeConverterArgs nodeArgs = new LegacyTelbetixTreeNodeConverterArgs();
        LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();
        // Atomic references and pre-sized lists hold the values that the lambda below assigns,
        // because it can only capture effectively final locals. K defaults to an empty string and
        // D to null.
        AtomicReference<String> nodeValue = new AtomicReference<>("");
        AtomicReference<String> nodeDecode = new AtomicReference<>(null);
        // Slots 0 to 2 take IT, IP and IK, and any slot whose key is absent stays an empty string.
        List<String> icon = new ArrayList<>(List.of("", "", ""));
        List<String> ogg = new ArrayList<>(List.of("", ""));

        args.forEach((key, value) -> {
            switch (key.toLowerCase()) {
                case "t":
                    ogg.set(0, value);
                    nodeArgs.setTipo(value);
                    break;
                case "p":
                    ogg.set(1, value);
                    nodeArgs.setParametro(value);
                    break;
                case "k":
                    nodeValue.set(value);
                    break;
                case "d":
                    nodeDecode.set(value);
                    break;
                case "e":
                    nodeArgs.setExec(value);
                    break;
                case "it":
                    icon.set(0, value);
                    break;
                case "ip":
                    icon.set(1, value);
                    break;
                case "ik":
                    icon.set(2, value);
                    break;
                default:
                    break;
            }
        });

        // For example, T(AB) P(CD) IT(X) gives ogg "ABCD" and icon "X;;".
        cellArgs.setOgg(String.join("", ogg));
        nodeArgs.setIcon(String.join(";", icon));

        try {
            return LegacyTelbetixTreeNodeConverter.convert(nodeValue.get(), nodeDecode.get(), nodeArgs, cellArgs, null);
        } catch (Exception e) {
            // A failing conversion yields an empty node, which interpret still adds as a child.
            return new TelbetixDataNode();
        }
    }
}
