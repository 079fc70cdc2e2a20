package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The program being checked: its name, its source file and the copies it includes.
 */
public class ProgramDefinition {
    private final String name;
    private final Path path;
    private final List<String> copyList = new ArrayList<>();

    public ProgramDefinition(String name, Path path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public Path getPath() {
        return path;
    }

    /**
     * The live list is returned, not a copy, so copies added through it count in containsSourceId.
     */
    public List<String> getCopyList() {
        return copyList;
    }

    /** Whether the source id is this program or one of the copies it includes. */
    public boolean containsSourceId(String sourceId) {
        // Matching is exact and case-sensitive.
        return name.equals(sourceId) || copyList.contains(sourceId);
    }
}
