/*
 * Ant task that turns each ".txt" scp_sim file in scpSimDir into a generated JUnit source file in
 * outputDir. Ant calls the setters for the task attributes, then execute. execute checks the input
 * directory and the template, creates outputDir, lists the sim files and then renders each one in
 * turn through one shared GenerateTestSuiteService. It writes the result as
 * "{programName}Test.java". The template is looked up by its file name only, through Velocity's
 * classpath loader, so the folder that holds templateFile must also be on the classpath.
 */
package com.telbetix.kokos.util.testgen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GenerateTestsTask extends Task{
    private File scpSimDir;
    private File outputDir;
    private File templateFile;
    /**
     * Default package for the generated tests, used when the build gives no basePackageName
     * attribute.
     */
    private String basePackageName = "com.example.tests";
    private String appName = "me-java-rpgle-std-unit-test";

    public void setScpSimDir(File scpSimDir) {
        this.scpSimDir = scpSimDir;
    }

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    public void setTemplateFile(File templateFile) {
        this.templateFile = templateFile;
    }

    public void setBasePackageName(String basePackageName){
        this.basePackageName = basePackageName;
    }

    public void setAppName(String appName){
        this.appName = appName;
    }

    @Override
    public void execute() throws BuildException {
        // Both checks run before outputDir is created, so a bad input path or template fails the
        // build without touching the file system.
        validateScpSim();
        validateTemplate();
        prepareOutputDir();
        File[] files = getAvailableScpSims();
        // listFiles returns null when scpSimDir cannot be read as a directory. An empty folder
        // ends the task with a log line and no error.
        if (files == null || files.length == 0) {
            log("No file to process");
            return;
        }
        emitTestSuites(files);
    }

    boolean isScpSimDirectoryValid(){
        return scpSimDir != null && scpSimDir.exists() && scpSimDir.isDirectory();
    }

    boolean isTemplateValid() {
        return templateFile != null && templateFile.exists() && templateFile.isFile();
    }

    void validateScpSim() throws BuildException {
        // Validate the scp sim directory
        if (isScpSimDirectoryValid()) return;
        // A missing attribute shows up as the text "null" in the build error.
        var path =  scpSimDir != null ? scpSimDir.getAbsolutePath() : "null";
        throw new BuildException("Path does not exist or is not a valid directory: " + path);
    }

    void validateTemplate() throws BuildException {
        // Validate the template file
        if (isTemplateValid()) return;
        var path = templateFile != null ? templateFile.getAbsolutePath() : "null";
        throw new BuildException("Template file not valid or not found: " + path);
    }

    void prepareOutputDir() throws BuildException {
        if (outputDir == null) throw new BuildException("Output directory must be specified.");
        if (!outputDir.exists()) {
            // If the folders cannot be created, the failure appears later, when FileWriter cannot
            // open the output file and emitTestSuite throws a BuildException.
            outputDir.mkdirs();
        }
    }

    File[] getAvailableScpSims(){
        // The suffix match is case-sensitive, so a file such as "PGM.TXT" is skipped.
        return scpSimDir.listFiles((dir, name) -> name.endsWith(".txt"));
    }

    void emitTestSuites(File[] files) throws BuildException{
        // Initialize the GenerateTestSuiteService to handle the generation of the service test
        var generationService = new GenerateTestSuiteService(this.templateFile.getName());
        var templateMetadata = new TemplateMetadata(appName, basePackageName);
        for (var inputFile : files) {
            // Read the whole file
            String sim = readFile(inputFile);
            // "PGM01.txt" gives "PGM01". replace removes every ".txt" in the name, not just the
            // final suffix.
            String programName = inputFile.getName().replace(".txt", "");
            // Wrap all the params about the sim into a single request
            var request = new GenerateTestSuiteService.GenerateTestSuiteRequest(programName, templateMetadata, sim);
            // A malformed sim line throws IllegalStateException here. That stops the loop, and
            // suites already written stay on disk.
            String content = generationService.generate(request);
            // Must match the "testSuiteName" value that generateContext builds, so the file name
            // agrees with the generated class name.
            String testSuiteName = programName + "Test";
            emitTestSuite(testSuiteName, content);
        }
    }

    void emitTestSuite(String testSuiteName, String content) throws BuildException {
        // FileWriter replaces any existing file of the same name and encodes with the platform
        // default charset.
        try (
            // Write on the files
            FileWriter writer = new FileWriter(new File(outputDir, testSuiteName + ".java"))
        ) {
            writer.write(content);
        }
        catch (IOException e) {
            // Throw out the error as its not something that can be recovered.
            throw new BuildException("Error writing generated test class.", e);
        }
    }

    private String readFile(File file) {
        try {
            // Reads the file as UTF-8. Bytes that are not valid UTF-8 raise an IOException.
            return Files.readString(file.toPath());
        } catch (IOException e) {
            // This is wrapped as RuntimeException, not BuildException, and it also ends the whole
            // task.
            throw new RuntimeException(e);
        }
    }
}
