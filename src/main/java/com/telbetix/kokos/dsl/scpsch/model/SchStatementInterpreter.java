/*
 * Base type for line interpreters. Subclasses fill the three handled sets and implement interpret.
 * canInterpret classifies a line by fixed character positions around its first dot, reading a
 * prefix, a three- or two-letter command, and a three-letter suffix.
 */
package com.telbetix.kokos.dsl.scpsch.model;

import java.util.HashSet;
import java.util.Set;

public abstract class SchStatementInterpreter {

    public enum Prefix{
        NULL,
        S,
        G,
        D,
        I
    }
    public enum Command {
        NULL,
        SEZ,
        SUB,
        SET,
        FUN,
        DIN,
        OGG,
        SCH,
        VAR,
        STY,
        POP,
        INC,
        IF,
        EXD,
        HTM
    }
    public enum Suffix {
        NULL,
        VAL,
        INI,
        END,
        MBR,
        OPE,
        ELS,
        LAY,
        STD,
        OAV,
        UCF,
        URL
    }

    protected final Set<Prefix> handledPrefixes = new HashSet<>();
    protected final Set<Command> handledCommands = new HashSet<>();
    protected final Set<Suffix> handledSuffixes = new HashSet<>();

    public abstract void interpret(String line, InterpretationContext context) throws Exception;

    /**
     * Checks if this interpreter can handle the given line based on prefix, command, and suffix.
     *
     * @param line The line to check.
     * @return True if the interpreter handles this line, false otherwise.
     */
    public boolean canInterpret(String line) {
        Prefix prefix = getPrefix(line.trim());
        Command command = getCommand(line.trim());
        Suffix suffix = getSuffix(line.trim());

        // Check if the line's prefix, command, and suffix are in the handled sets
        return handledPrefixes.contains(prefix) && handledCommands.contains(command) && (handledSuffixes.contains(suffix) || handledSuffixes.isEmpty());
    }

    /**
     * Reads the text from index 2 up to the first dot. For example, "::G.SEZ" gives "G". A missing
     * dot or unknown text gives NULL.
     */
    protected Prefix getPrefix(String line) {
        try {
            return Prefix.valueOf(line.substring(2, line.indexOf(".")));
        } catch (Exception e){
            return Prefix.NULL;
        }
    }

    /**
     * Tries three characters after the dot, then two. For example, in "::D.IF X" the text "IF "
     * fails, so the second attempt yields IF.
     */
    protected Command getCommand(String line) {
        try {
            return Command.valueOf(line.substring(line.indexOf(".") + 1, line.indexOf(".") + 4));
        } catch (Exception e1) {
            try {
                return Command.valueOf(line.substring(line.indexOf(".") + 1, line.indexOf(".") + 3));
            } catch (Exception e) {
                return Command.NULL;
            }
        }
    }

    /**
     * The first window sits after a three-letter command plus one separator, and the second after
     * a two-letter command. For example, "::G.SEZ.LAY" has its dot at 3, so characters 8 to 11
     * give LAY.
     */
    protected Suffix getSuffix(String line) {
        try {
            return Suffix.valueOf(line.substring(line.indexOf(".") + 5, line.indexOf(".") + 8));
        } catch (Exception e2) {
            try {
                return Suffix.valueOf(line.substring(line.indexOf(".") + 4, line.indexOf(".") + 7));
            } catch (Exception e1) {
                return Suffix.NULL;
            }
        }
    }
}
