/*
 * Exposes the directory held by JardisProgramFinder as a Path, throwing NullPointerException when
 * none is set.
 */
package com.telbetix.jardis.jariko.commons;

import java.nio.file.Path;
import java.util.Objects;

public class UserProgramFinder extends JardisProgramFinder {

    public UserProgramFinder(Path path) {
        super(path);
    }

    public Path getPath() {
        return Objects.requireNonNull(getDirectory(), "getDirectory() is null").toPath();
    }
}
