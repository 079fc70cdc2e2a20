package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Interpreter class for handling Function (FUN) statement in SCH.
 */
public class SchFunInterpreter extends SchStatementInterpreter {
    // Constant statement representing the Function (FUN) command
    private final String STATEMENT = "::D.FUN.";

    /**
     * Constructor for creating an SCH Function (FUN) interpreter.
     */
    public SchFunInterpreter() {
        handledPrefixes.add(Prefix.D);
        handledCommands.add(Command.FUN);
    }

    /**
     * Interprets an SCH statement and performs corresponding actions based on the suffix.
     *
     * @param line    The line containing the SCH statement to interpret.
     * @param context The interpretation context containing the TelbetixSch, sections map, and current section information.
     * @throws Exception If an unrecognized suffix is encountered.
     */
    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        // Only STD, OAV and UCF are supported; any other suffix fails the interpretation.
        Suffix suffix = getSuffix(line);
        switch (suffix) {
            case STD:
                handleStdSuffix(line, context);
                break;
            case OAV:
                handleOavSuffix(line, context);
                break;
            case UCF:
                handleUcfSuffix(line, context);
                break;
            default:
                throw new Exception("Unrecognized suffix for ::D.FUN command");
        }
    }

    /**
     * Skips the statement head plus 4 more characters, the suffix and a space. For "::D.FUN.STD
     * F(x)" this gives "F(x)".
     */
    private String extractFun(String line) {
        // Extract the value part from the line containing the Function (FUN) statement.
        return line.substring(line.indexOf(STATEMENT) + STATEMENT.length() + 4);
    }

    /**
     * Wraps the component's first option set and the given function into a UIC.UCF call. The title
     * comes from the TelbetixSch, so an EXD title line must be interpreted first, or "null" is
     * written.
     */
    private void handleUcfSuffix(String line, InterpretationContext context) {
        Map<String, SchSection> sections = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        // Extract the function expression from the line
        String ucfFun = extractFun(line);

        // Get the component's options from the context
        Map<String, String> options = sections.get(sectionName).getComponents().get(subId).getOptions()
                .get(sections.get(sectionName).getComponents().get(subId).getType()).getFirst();

        // Combine component options and function expression
        String keyValueOptions = options.entrySet().stream()
                .map(entry -> entry.getKey() + "(" + entry.getValue() + ")")
                .collect(Collectors.joining(" "));

        // Takes the field after "MB;" up to the next semicolon. If there is no "MB;", the whole
        // function string is kept unchanged.
        String uirFMb = ucfFun.replaceAll(".*MB;([^;]+);.*", "$1");

        // Build the UCF expression
        String fun = String.format("F(EXD;LOSUIR_SE;UIC.UCF) INPUT(%s UirFun(%s) UirFMb(%s) UirNMb(%s) )", keyValueOptions, ucfFun, uirFMb, context.getTelbetixSch().getTitle());
        // Set the Function (FUN) expression in the component
        sections.get(sectionName).getComponents().get(subId).setFun(fun);
    }

    /**
     * Does not set a function directly. It rewrites the macro into a STD line and queues it so
     * that it is interpreted afterwards.
     */
    private void handleOavSuffix(String line, InterpretationContext context) {
        List<String> expandedLines = new ArrayList<>();

        // Use regex to extract values
        Pattern pattern = Pattern.compile("OAVCom=\"([^\"]+)\"\\s+OAVTip=\"([^\"]+)\"\\s+OAVPar=\"([^\"]+)\"\\s+OAVCod=\"([^\"]+)\"\\s+OAVInp=\"([^\"]+)\"");
        // The five attributes must appear in exactly this order, separated only by whitespace, and
        // each must be non-empty. Anything else is rejected below.
        Matcher matcher = pattern.matcher(line);

        if (matcher.find()) {
            String oavCom = matcher.group(1);
            String oavTip = matcher.group(2);
            String oavPar = matcher.group(3);
            String oavCod = matcher.group(4);
            String oavInp = matcher.group(5);
            String stdLine = String.format("::D.FUN.STD F(%s;B\u00a3SER_09;GET.OAV) 1(%s;%s;) P(OAV(%s)) INPUT(%s)",
                    oavCom, oavTip, oavPar, oavCod, oavInp);

            expandedLines.add(stdLine);
            // Add the expanded lines to the context
            context.addNewLines(expandedLines);
        } else {
            throw new IllegalArgumentException("The macro line is not in the expected format: " + line);
        }
    }

    /**
     * Handles the STD suffix for the ::D.FUN command.
     *
     * @param line    The line containing the SCH statement to interpret.
     * @param context The interpretation context containing the TelbetixSch, sections map, and current section information.
     */
    private void handleStdSuffix(String line, InterpretationContext context) {
        Map<String, SchSection> sections = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        String fun = extractFun(line);
        // Set the Function (FUN) expression in the component
        sections.get(sectionName).getComponents().get(subId).setFun(fun);
    }

}
