/*
 * Applies one registered transformation rule to one input file and writes the output beside it,
 * using the input's base name plus the extension of the rule's target type. Bad arguments, a
 * missing file or an unknown rule code exit with 1 before any work is done; the usage and
 * unknown-rule cases also list the available rules. Exceptions while reading, applying or writing
 * print a stack trace and exit with 1, and the finally block still reports whichever timings had
 * started.
 */
package com.telbetix.kokos.service.j7.utils;

import com.telbetix.kokos.service.j7.J7FileType;
import com.telbetix.kokos.service.j7.rules.J7Transformation;
import com.telbetix.kokos.service.j7.rules.J7TransformationRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Simple utility to apply a J7 Transformation rule to a given input file.
 * Usage: java com.telbetix.kokos.service.j7.utils.J7TransformationRunner <file-path> <transformation-code>
 */
public class J7TransformationRunner {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java com.telbetix.kokos.service.j7.utils.J7TransformationRunner <file-path> <transformation-code>");
            System.out.println("Example: java com.telbetix.kokos.service.j7.utils.J7TransformationRunner /path/to/data.json PRQ004");
            listAvailableRules();
            // System.exit stops the JVM here, so the args[0] and args[1] reads below never run
            // without two arguments.
            System.exit(1);
        }

        String filePathStr = args[0];
        String ruleCode = args[1];
        Path inputPath = Paths.get(filePathStr);

        if (!Files.exists(inputPath) || !Files.isRegularFile(inputPath)) {
            System.err.println("Error: Input file does not exist or is not a file: " + filePathStr);
            System.exit(1);
        }

        // Register all available transformations
        J7TransformationRegistry.autoRegisterAll();

        // This lookup depends on the autoRegisterAll call just above.
        Optional<J7Transformation> ruleOpt = J7TransformationRegistry.findByCode(ruleCode);
        if (ruleOpt.isEmpty()) {
            System.err.println("Error: J7 Transformation rule not found: " + ruleCode);
            listAvailableRules();
            System.exit(1);
        }

        J7Transformation rule = ruleOpt.get();
        System.out.println("Applying rule: " + rule.getCode() + " - " + rule.getDescription());
        System.out.println("Source type: " + rule.getSourceType() + ", Target type: " + rule.getTargetType());

        int exitCode = 0;
        long transformationStartNs = -1;
        Long transformationElapsedMs = null;
        long writeStartNs = -1;
        Long writeElapsedMs = null;
        try {
            byte[] inputBytes = Files.readAllBytes(inputPath);

            // A false result only warns; the rule is applied anyway.
            if (!rule.isApplicable(inputBytes)) {
                System.out.println("Warning: rule isApplicable() returned false for the input content. Proceeding anyway...");
            }

            transformationStartNs = System.nanoTime();
            byte[] outputBytes = rule.apply(inputBytes, Collections.emptyMap());
            transformationElapsedMs = (System.nanoTime() - transformationStartNs) / 1_000_000L;

            // Write output
            J7FileType targetType = rule.getTargetType();
            // The extension string is appended directly to the base name; ".out" is used when the
            // rule has no target type.
            String extension = (targetType != null) ? targetType.getExtension() : ".out";

            String inputFileName = inputPath.getFileName().toString();
            String baseName = getBaseName(inputFileName);
            Path parent = inputPath.getParent();
            // The output goes into the input's directory, or the working directory if the path has
            // none. An input named data.json with a ".json" target extension resolves to the
            // input's own path, and Files.write replaces it.
            Path outputPath = (parent != null) ? parent.resolve(baseName + extension) : Paths.get(baseName + extension);

            writeStartNs = System.nanoTime();
            Files.write(outputPath, outputBytes);
            writeElapsedMs = (System.nanoTime() - writeStartNs) / 1_000_000L;
            System.out.println("Transformation completed successfully.");
            System.out.println("Output written to: " + outputPath.toAbsolutePath());

        } catch (Exception e) {
            System.err.println("Transformation failed with exception:");
            e.printStackTrace();
            exitCode = 1;
        } finally {
            // A start time of -1 means that step never began. If apply() throws, the elapsed value
            // is still null, so the time is measured up to this finally block instead.
            if (transformationStartNs > 0) {
                long elapsedMs = (transformationElapsedMs != null) ? transformationElapsedMs : (System.nanoTime() - transformationStartNs) / 1_000_000L;
                System.out.println("Transformation time: " + elapsedMs + " ms");
            }
            if (writeStartNs > 0) {
                long elapsedMs = (writeElapsedMs != null) ? writeElapsedMs : (System.nanoTime() - writeStartNs) / 1_000_000L;
                System.out.println("Output write time: " + elapsedMs + " ms");
            }
        }
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Strips only the last extension: "a.tar.gz" gives "a.tar". lastDot > 0 keeps a leading-dot
     * name such as ".env" whole.
     */
    private static String getBaseName(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0) {
            return fileName.substring(0, lastDot);
        }
        return fileName;
    }

    private static void listAvailableRules() {
        System.out.println("\nAvailable transformation rules:");
        // Registers again because this can run from the usage branch, before main has registered
        // anything.
        J7TransformationRegistry.autoRegisterAll();
        // Sorting is on the whole formatted line, and every line begins with "  - " followed by
        // the code, so the list comes out ordered by rule code.
        String rulesStr = J7TransformationRegistry.getAllRules().stream()
                .map(r -> "  - " + r.getCode() + " (" + r.getSourceType() + " -> " + r.getTargetType() + "): " + r.getDescription())
                .sorted()
                .collect(Collectors.joining("\n"));
        System.out.println(rulesStr);
    }
}
