/*
 * Compiles a one-class source with a separate javac process in a temporary folder, using the test
 * class path, and reads the JSON document the processor writes there. The assertions cover the
 * tool description, that only the annotated method is listed, and its return, parameter name and
 * parameter type.
 */
package com.telbetix.kokos.sdk.tools.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * SdkToolProcessor as the build runs it: javac finds it on the class path (registered by
 * auto-service) and writes src/main/resources/&lt;tool&gt;.json, under javac's working directory, for
 * each {@code @SdkTool} class it compiles.
 */
class SdkToolProcessorTest {

    @Test
    void compilingAnSdkToolClassWritesItsJsonDocumentation() throws Exception {
        Path dir = Files.createTempDirectory("sdk-tool");
        Files.writeString(dir.resolve("StockDataToolManager.java"), """
                import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
                import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

                @SdkTool(name = "Stock", description = "Stock levels")
                public class StockDataToolManager {
                    @SdkToolMethod(description = "Quantity of an item", returns = "int",
                            params = {@SdkToolMethod.Param(name = "item", description = "Item code")})
                    public int quantity(String item) { return 0; }

                    public void notATool() { }
                }
                """);
        // Uses the javac of the JDK running the test. -proc:full asks for annotation processing
        // explicitly. The working directory is the temporary folder, so the relative classes and
        // src/main/resources paths land under it.
        Process javac = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "javac").toString(),
                "-proc:full", "-cp", System.getProperty("java.class.path"), "-d", "classes", "StockDataToolManager.java")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        // Errors are merged in, so a failed compile shows its messages.
        String output = new String(javac.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, javac.waitFor(), output);

        // The file is named after the @SdkTool name, Stock, not after the class.
        JsonNode tool = new ObjectMapper().readTree(dir.resolve("src/main/resources/Stock.json").toFile());
        assertEquals("Stock levels", tool.get("description").asText());
        // notATool has no @SdkToolMethod and must not be listed.
        assertEquals(1, tool.get("methods").size());
        JsonNode method = tool.get("methods").get(0);
        assertEquals("quantity", method.get("name").asText());
        assertEquals("int", method.get("returns").asText());
        assertEquals("item", method.get("params").get(0).get("name").asText());
        // The parameter type is written as the simple name String, not java.lang.String.
        assertEquals("String", method.get("params").get(0).get("type").asText());
    }
}
