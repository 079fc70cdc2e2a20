/*
 * Checks how SourceManager finds a source member by searching an ordered list of library folders,
 * returning it as a stream or as lines. It also checks how SourceManager loads a compiled program
 * class out of a library jar. Each test works inside a JUnit temporary folder.
 */
package com.telbetix.kokos.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceManagerTest {

    /**
     * JUnit makes a fresh directory per test and deletes it afterwards, so files written by one
     * test never reach another.
     */
    @TempDir
    Path folder;

    @Test
    void readsMembersFromTheFirstLibraryFolderHoldingThem() throws Exception {
        // The first library has a SCP_SCH folder but not PAGE.sch, so the lookup must move on to
        // the second library rather than stop at the first folder that exists.
        Path first = Files.createDirectories(folder.resolve("first"));
        Path second = Files.createDirectories(folder.resolve("second/SCP_SCH"));
        Files.writeString(second.resolve("PAGE.sch"), "::G.SEZ Pos(A)\n::G.SUB.EXB Id=\"X\"\n");
        Files.writeString(Files.createDirectories(first.resolve("SCP_SCH")).resolve("OTHER.sch"), "x");
        List<Path> libraries = List.of(first, folder.resolve("second"));

        // The member is named as folder/name without extension, and the SCH constant supplies the
        // file kind; "standard" is one of the two accepted modes.
        try (InputStream in = SourceManager.getStream(libraries, "SCP_SCH/PAGE", SourceManager.SCH, "standard")) {
            assertEquals("::G.SEZ Pos(A)\n::G.SUB.EXB Id=\"X\"\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // This overload takes the folder and the member name separately and must reach the same
        // file.
        try (InputStream in = SourceManager.getStream(libraries, "SCP_SCH", "PAGE", SourceManager.SCH, "standard")) {
            assertEquals(2, new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().count());
        }
        // The lines come back without their line terminators, one list entry per line.
        assertEquals(List.of("::G.SEZ Pos(A)", "::G.SUB.EXB Id=\"X\""),
                SourceManager.getAndReadToList(libraries, "SCP_SCH/PAGE", SourceManager.SCH, "standard"));
        // For a missing member, the list form throws while the stream form returns null, so
        // callers of getStream must check for null.
        assertThrows(KokosException.class, () -> SourceManager.getAndReadToList(libraries, "SCP_SCH/NONE", SourceManager.SCH, "standard"));
        assertNull(SourceManager.getStream(libraries, "SCP_SCH/NONE", SourceManager.SCH, "standard"));
        // neither "standard" nor "as400"
        assertNull(SourceManager.getAndReadToList(libraries, "SCP_SCH/PAGE", SourceManager.SCH, "cloud"));
    }

    /**
     * The test compiles a one-class program with the JDK compiler, which is absent on a bare JRE.
     * It packs that class into a jar and lets getJavaProgram load it by simple name within package
     * "pgm".
     */
    @Test
    void loadsAProgramFromTheLibraryJar() throws Exception {
        Path src = Files.createDirectories(folder.resolve("src/pgm"));
        Files.writeString(src.resolve("HELLO.java"), "package pgm; public class HELLO { public String toString() { return \"hello\"; } }");
        Path classes = Files.createDirectories(folder.resolve("classes"));
        // The compiler returns 0 on success, so a non-zero result fails here before the jar is
        // built.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), src.resolve("HELLO.java").toString()));
        Path jar = folder.resolve("programs.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The entry path must match the package folder, or the class cannot be loaded as
            // pgm.HELLO.
            out.putNextEntry(new JarEntry("pgm/HELLO.class"));
            out.write(Files.readAllBytes(classes.resolve("pgm/HELLO.class")));
        }
        SourceLibrary library = new SourceLibrary();
        library.setJavaJarPath(jar);

        Class<?> program = new SourceManager().getJavaProgram("HELLO", List.of(library), "pgm");
        assertEquals("hello", program.getDeclaredConstructor().newInstance().toString());
        // An unknown program name yields null instead of an exception.
        assertNull(new SourceManager().getJavaProgram("NONE", List.of(library), "pgm"));
    }
}
