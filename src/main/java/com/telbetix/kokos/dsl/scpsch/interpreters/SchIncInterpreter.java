package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SchIncInterpreter extends SchStatementInterpreter {

    public SchIncInterpreter() {
        handledPrefixes.add(Prefix.I);
        handledCommands.add(Command.INC);
        handledSuffixes.add(Suffix.MBR);
    }

    /**
     * Interprets an INC statement and performs corresponding actions.
     *
     * @param line The INC statement to interpret.
     * @param context The interpretation context containing the TelbetixSch object, sections map, and current section information.
     */
    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        Suffix suffix = getSuffix(line);

        switch (suffix) {
            case MBR:
                // Load SCH content as a list of strings
                context.addNewLines(loadSchLines(line, context.getExecutionApp()));
                break;
        }
    }

    /**
     * Loads SCH code based on the provided attributes and the current environment.
     *
     * @param line The line containing the INC statement.
     * @return A list of strings representing the loaded SCH code.
     * @throws Exception If an error occurs during the loading process.
     */
    private List<String> loadSchLines(String line, App env) throws Exception {
        // Parse the attributes from the line
        String attributes = line.substring(11);
        // Splits the attributes on ") ", so a value that contains ") " breaks the parsing.
        String[] attributeParts = attributes.split("\\) ");
        String mem = "";

        for (String att : attributeParts) {
            att = att.trim();
            String key = att.substring(0, att.indexOf("(")).toLowerCase().trim();
            String value = att.substring(key.length() + 1, att.indexOf(")")).trim();

            // Extract key-value pairs from attributes
            switch (key) {
                case "mem":
                    mem = value;
                    break;
            }
        }

        // Looks for "<mem>.sch" in the SCP_SCH folder of the app libraries. Without a Mem
        // attribute this searches for ".sch".
        Path schPath = SourceManager.findFilePath(env.getLibraries(), Paths.get("SCP_SCH", mem + ".sch"));

        // Read SCH content as a list of strings
        List<String> sch = new ArrayList<>();
        // If the file is not found, no lines are included and no error is raised.
        if (schPath != null) {
            sch = Files.readAllLines(schPath);
        }

        return sch;
    }

}
