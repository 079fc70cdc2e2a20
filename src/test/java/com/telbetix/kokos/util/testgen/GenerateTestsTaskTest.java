/*
 * Runs the GenerateTestsTask Ant task on a folder of sim files and compiles the Java it writes
 * against the current classpath. It then loads the generated class and runs each of its tests by
 * reflection. A sim whose expected value disagrees with the program must fail. A missing input
 * folder and a stray continuation line must both be refused.
 */
package com.telbetix.kokos.util.testgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;

/**
 * The Ant task turns an scp_sim of B£DAT8 into a JUnit class, which compiles and whose tests run the
 * program through GeneratedTestHelper's standard environment.
 */
class GenerateTestsTaskTest {

    /**
     * The template is read by relative path, so these tests must run with the project root as
     * working directory.
     */
    private static GenerateTestsTask task(Path sims, Path out) {
        GenerateTestsTask task = new GenerateTestsTask();
        task.setProject(new Project());
        task.setScpSimDir(sims.toFile());
        task.setOutputDir(out.toFile());
        task.setTemplateFile(Path.of("src/main/resources/GeneratedProgramTest.vm").toFile());
        task.setBasePackageName("com.example.generated");
        return task;
    }

    @Test
    void generatesTestsThatRunTheProgram() throws Exception {
        Path sims = Files.createTempDirectory("scp-sim");
        Path out = Files.createTempDirectory("generated");
        // Three ::SIM.EXE cases; the first spans two lines through the trailing "+", and InpCase
        // names each case. The third case's expected value differs from what the program returns,
        // so its generated test should fail.
        Files.writeString(sims.resolve("Bua3DAT8.txt"), """
                * shifts of B£DAT8
                ::SIM.EXE InpCase="leap day" IDA8IN="20240228" IDA8A1="SG" IDA8QY="1" +
                   EDA8ON="20240229" EDA8RC=""
                ::SIM.EXE InpCase="month" IDA8IA="31/01/2024" IDA8IF="*DMYY" IDA8A1="SM" IDA8QY="1" EDA8ON="29022024"
                ::SIM.EXE InpCase="wrong" IDA8IN="20240228" EDA8ON="20240301"
                """);
        task(sims, out).execute();

        // The output file is named after the sim file with "Test" appended, in the folder given by
        // setOutputDir.
        Path source = out.resolve("Bua3DAT8Test.java");
        String code = Files.readString(source);
        // The method name is built as test_<case number>_<sim name>_Case_<InpCase>, with the space
        // in "leap day" turned into an underscore.
        assertTrue(code.contains("void test_1_Bua3DAT8_Case_leap_day()"), code);
        Path classes = Files.createTempDirectory("generated-classes");
        // Compiling against java.class.path gives the generated source the JUnit and helper
        // classes it imports. The generated code is the failure message, so a compile error shows
        // what was written.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", classes.toString(), source.toString()), code);
        // Parenting the loader to this class's loader makes the generated @Test the same Class
        // object as Test.class, which isAnnotationPresent needs.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, getClass().getClassLoader())) {
            Class<?> generated = loader.loadClass("com.example.generated.Bua3DAT8Test");
            List<Method> tests = Arrays.stream(generated.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(Test.class)).toList();
            // There is one test per ::SIM.EXE; the "+" continuation joins its line instead of
            // adding a fourth case.
            assertEquals(3, tests.size());
            for (Method test : tests) {
                // Reflection wraps failures in InvocationTargetException, so the cause is
                // unwrapped. An assertion failure is rethrown as itself, and any other error
                // becomes IllegalStateException, which fails both branches below.
                Runnable run = () -> {
                    try {
                        test.setAccessible(true);
                        test.invoke(generated.getDeclaredConstructor().newInstance());
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof AssertionFailedError failed) {
                            throw failed;
                        }
                        throw new IllegalStateException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                };
                // Only the method built from InpCase "wrong" contains that word.
                if (test.getName().contains("wrong")) {
                    assertThrows(AssertionFailedError.class, run::run, "the program gives 20240228, not what the sim expects");
                } else {
                    run.run();
                }
            }
        }
    }

    /**
     * A missing sim folder is refused with Ant's BuildException. A line that neither starts with
     * ::SIM.EXE nor follows a "+" is refused with IllegalStateException, and the message quotes
     * the offending text.
     */
    @Test
    void refusesAMissingFolderAndAContinuationWithoutItsLine() throws Exception {
        Path out = Files.createTempDirectory("generated");
        assertThrows(BuildException.class, () -> task(out.resolve("none"), out).execute());
        Path sims = Files.createTempDirectory("scp-sim");
        Files.writeString(sims.resolve("X.txt"), "::SIM.EXE IA=\"1\"\nEB=\"2\"\n");
        IllegalStateException bad = assertThrows(IllegalStateException.class, () -> task(sims, out).execute());
        assertTrue(bad.getMessage().contains("EB=\"2\""));
    }
}
