/*
 * Builds a java command from this JVM's java.home and classpath and runs the class in the given
 * folder. Its stdout and stderr go to files in that folder, and the method waits for it to end and
 * returns the exit code with both texts. ORDERS_XML is a small table shared by the runner tests.
 */
package com.telbetix.kokos.service.j7.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a class's main in a child JVM on the test classpath, because the runners end with System.exit.
 */
record MainRun(int exitCode, String out, String err) {

    static MainRun of(Path dir, Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(List.of(args));
        File out = dir.resolve("stdout.txt").toFile();
        File err = dir.resolve("stderr.txt").toFile();
        // The working directory is dir, so relative paths in args and list files resolve there.
        int exitCode = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(out).redirectError(err).start().waitFor();
        // Both files are read after waitFor, and before a later run in the same folder overwrites
        // stdout.txt and stderr.txt.
        return new MainRun(exitCode, Files.readString(out.toPath()), Files.readString(err.toPath()));
    }

    /**
     * Two columns, COD and DES, and two rows; PRQ017 gives "COD,DES\r\nA01,Bolts\r\nA02,Nuts\r\n".
     */
    static final String ORDERS_XML = """
            <UiSmeup><Griglia><Colonna Cod="COD" Txt="Code"/><Colonna Cod="DES" Txt="Description"/></Griglia>
            <Righe><Riga Fld="A01|Bolts"/><Riga Fld="A02|Nuts"/></Righe></UiSmeup>
            """;
}
