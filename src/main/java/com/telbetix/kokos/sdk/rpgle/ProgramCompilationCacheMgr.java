package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The compiled programs kept in memory, by the path of their compiled file.
 */
public class ProgramCompilationCacheMgr {

    /**
     * A concurrent map, so the shared static cache takes get and put without extra locking.
     * Entries are never removed.
     */
    private final Map<String, CompilationUnit> compilationUnits = new ConcurrentHashMap<>();

    public CompilationUnit get(String id) {
        return compilationUnits.get(id);
    }

    public void put(String id, CompilationUnit compilationUnit) {
        compilationUnits.put(id, compilationUnit);
    }
}
