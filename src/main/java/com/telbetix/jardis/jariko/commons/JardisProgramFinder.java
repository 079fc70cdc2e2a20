package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;

import java.nio.file.Path;

/**
 * Finds the programs and copies of a source folder.
 */
public class JardisProgramFinder extends DirRpgProgramFinder {

    public JardisProgramFinder(Path path) {
        // The superclass takes a File, so the Path is converted.
        super(path.toFile());
    }
}
