/*
 * Expands conditional blocks in the statement stream. An IF OPE line is put back at the head of
 * the remaining lines, and the block from it to its END line is replaced there by the lines of the
 * chosen branch, which are interpreted next. The condition compares the F1 and F2 texts as plain
 * strings, and inner blocks are expanded before the outer branch is chosen.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.dsl.variable.TelbetixVariableManager;

import java.util.ArrayList;
import java.util.List;

public class SchIfInterpreter extends SchStatementInterpreter {

    public SchIfInterpreter() {
        handledPrefixes.add(Prefix.I);
        handledCommands.add(Command.IF);
        handledSuffixes.add(Suffix.OPE);
    }

    public enum Operations {
        EQUAL("="), NOTEQUAL("<>");

        Operations(String op) {
        }

        /**
         * Any other text, including the operator with spaces around it, gives null.
         */
        public static Operations getOperationByValue(String value) {
            return switch (value) {
                case "=" -> EQUAL;
                case "<>" -> NOTEQUAL;
                default -> null;
            };
        }
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        // Re-adding the line puts it at index 0, so parse can remove the whole block from there
        // and insert the taken branch where interpretation resumes.
        context.getRemainingLines().addFirst(line);
        parse(line, context.getRemainingLines(), 0, context.getVariableManager());
    }

    // Resolves an IF block in place: removes it from the lines and inserts the lines of the taken branch.
    private void parse(String line, List<String> lines, int i, TelbetixVariableManager variableManager) throws Exception {
        boolean elseStatement = false;
        int ifPosition = i;
        ArrayList<String> trueLines = new ArrayList<>();
        ArrayList<String> otherLines = new ArrayList<>();
        ArrayList<String> oldLines = new ArrayList<>();
        // For example, F1(A) F2(B) OP(<>) gives f1 "A", f2 "B" and NOTEQUAL, so the first branch
        // is taken.
        String f1 = line.substring(line.indexOf("F1(") + 3, line.indexOf(")", line.indexOf("F1(") + 3));
        String f2 = line.substring(line.indexOf("F2(") + 3, line.indexOf(")", line.indexOf("F2(") + 3));
        Operations op = Operations.getOperationByValue(line.substring(line.indexOf("OP(") + 3, line.indexOf(")", line.indexOf("OP(") + 3)));
        String command = "";
        // delete '::I.IF.'
        lines.remove(i);

        // Each pass removes the line at i, so i stays put while the block shrinks, until the END
        // line itself is removed, and a block with no END makes get throw. Lines not starting with
        // '::' are removed but join no branch.
        while (!command.equals("::I.IF.END")) {
            line = lines.get(i).trim();
            // get only the command (::I.IF.XXX)
            if (line.startsWith("::")) {
                // A statement line shorter than ten characters makes substring throw.
                command = line.trim().substring(0, 10);
                line = variableManager.resolve(line);
                if (command.equals("::I.IF.ELS")) {
                    elseStatement = true;
                }
                if (!command.equals("::I.IF.ELS") && !command.equals("::I.IF.END")) {
                    if (elseStatement) {
                        otherLines.add(line);
                    } else {
                        trueLines.add(line);
                    }
                }
            }
            // For a nested IF, the lines removed so far are put back before it and the inner block
            // is expanded in place at ifPosition. Scanning then restarts from i with both branch
            // lists cleared, so the outer body is read again with the inner block already
            // resolved.
            if (command.equals("::I.IF.OPE")) {
                trueLines.clear();
                otherLines.clear();
                lines.addAll(i, oldLines);
                oldLines.clear();
                elseStatement = false;
                parse(line, lines, ifPosition, variableManager);
                ifPosition = i;
            } else {
                oldLines.add(line);
                lines.remove(i);
                ifPosition++;
            }
        }

        switch (op) {
            case EQUAL:
                if (f1.equals(f2)) {
                    lines.addAll(i, trueLines);
                } else
                    lines.addAll(i, otherLines);
                break;
            case NOTEQUAL:
                if (!f1.equals(f2)) {
                    lines.addAll(i, trueLines);
                } else
                    lines.addAll(i, otherLines);
                break;
            // An unrecognized operator still removes the block but inserts neither branch.
            case null:
                break;
        }
    }

}
