package com.telbetix.kokos.util.testgen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * The intent of this class is to generate a Junit test suite class given scp_sim.
 * The class will be generated using a template engine Velocity.
 */
public class GenerateTestSuiteService {
    // Clean the string from all the chars non [A-Za-z0-9_]
    private static final Pattern NOT_HUMAN_READABLE_CHARS = Pattern.compile("[^a-zA-Z0-9_]");
    // Pattern to identify a block as `{param}="{*full-compatible-string}"`
    private static final Pattern PARAMETER_RUNE = Pattern.compile("[A-Za-z0-9_.]+=\"[^\"]*\"");
    // Used to check if its a comment block
    private static final String COMMENT_TOKEN = "*";
    // Used to check if the line continues on the next line.
    private static final String NEWLINE_MARKER_TOKEN = "+";
    /**
     * Starts a new entry; a non-comment line without it is valid only as a continuation of the
     * previous line.
     */
    private static final String NEW_ENTRY_MARKER_TOKEN = "::SIM.EXE";
    /**
     * Joins the test number, program name and every Inp key and value inside a generated test
     * name.
     */
    private static final String SEPARATOR_TOKEN = "_";
    /**
     * Replaces each character outside [A-Za-z0-9_] in Inp values, so "a b-c" becomes "a_b_c" and
     * stays a legal method name.
     */
    private static final String NORMALIZATION_TOKEN = "_";
    /**
     * Keys with this prefix only name the test; the prefix is stripped, so "InpCod" contributes
     * "Cod".
     */
    private static final String INP_MARKER_TOKEN = "Inp";
    private static final String PARAMETER_ASSIGNMENT_TOKEN = "=";
    /**
     * Checked after the Inp marker, so an "Inp..." key is never treated as an input parameter even
     * though it starts with "I".
     */
    private static final String PARAMETER_INPUT_TOKEN = "I";
    private static final String PARAMETER_OUTPUT_TOKEN = "E";
    private static final String PARAMETER_NAME_PREFIX = "£";

    private final VelocityEngine templateEngine;
    private final String templateName;

    /**
     * Creates the {@link GenerateTestSuiteService} object, it will initialize the velocity engine only once, passing the
     * template name.
     * 
     * @param templateName The template to use. It must be registered in the classpath.
     */
    public GenerateTestSuiteService(String templateName) {
        // The engine is built and initialized once here and then reused for every generate call on
        // this instance.
        templateEngine = new VelocityEngine();
        this.templateName = templateName;
        // Templates resolve from the classpath only, so templateName must be a classpath resource
        // name and not a file path.
        templateEngine.setProperty("resource.loader", "classpath");
        templateEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        templateEngine.init();
    }

    /**
     * Wraps all the details required to generate a test suite.
     * 
     * @param programName The name of the program
     * @param metadata    The template metadata required to run the template
     * @param scpSim      The content of the file
     */
    public record GenerateTestSuiteRequest(String programName, TemplateMetadata metadata, String scpSim) {
    }

    /**
     * Generates the test suite, given the scp_sim source, the program name and the template metadata.
     * 
     * @param request The {@link GenerateTestSuiteRequest} encapsulating all the required details, such as the program
     *                name and the source of it.
     * @return The complete generated test suite as a string for a correct storage.
     */
    public String generate(GenerateTestSuiteRequest request) {
        // Translate the request to a variable form.
        var programName = request.programName();
        var metadata = request.metadata();
        var sim = request.scpSim();
        // Parse all the present lines of the scp_sim struct
        List<TestSuiteEntry> entriesData = parseEntries(programName, sim);
        // Generate the context object based on the programName and the parsed entries.
        VelocityContext context = generateContext(entriesData, programName, metadata);
        // Write the generated class adapted to the template provided as a string.
        try (
            StringWriter writer = new StringWriter()
        ) {
            // Generates the test class
            this.templateEngine.mergeTemplate(templateName, "UTF-8", context, writer);
            // The writer is in memory, so the output exists only as this returned string.
            return writer.toString();
        }
        catch (IOException e) {
            // StringWriter does not fail on write, so in practice this mostly wraps template
            // reading or rendering errors.
            throw new RuntimeException("Error writing generated test class.", e);
        }
    }

    /**
     * The key names put here are the variables the template refers to; renaming one breaks every
     * template that reads it.
     */
    VelocityContext generateContext(List<TestSuiteEntry> entries, String programName, TemplateMetadata metadata){
        // Create the context object
        VelocityContext context = new VelocityContext();
        // Put a list of human-readable entries, used to fill the single test classes
        context.put("testEntries", entries);
        // Put the base package used for the generation of the package object
        context.put("basePackageName", metadata.packageName());
        // Put the app name inside the template.
        context.put("appName", metadata.appName());
        // Put the name of the program inside the context, if it requires calling with the program that we are generating
        // those tests for.
        context.put("programName", programName);
        // Put the test suite class name
        context.put("testSuiteName", programName + "Test");
        // testSuiteName must equal the file name GenerateTestsTask writes (programName + "Test"),
        // or the Java class and file will not match.
        return context;
    }

    /**
     * Parses all the available test entries from the scp_sim file.
     * <p>
     * This method is responsible for reading the scp_sim line by line and extract all the test entries.
     * It will ignore the comments and will join lines ending with '+' to the following one.
     * </p>
     * 
     * @param pgmName The name of the program who is utilizing the sim. This is used to utilize the name of the test
     *                here generated.
     * @param sim     The scp sim as a string.
     * @return The list of test suite entries to be rendered inside the template.
     */
    private List<TestSuiteEntry> parseEntries(String pgmName, String sim) {
        // Records whether the previous kept line ended with '+'; only then may a line without the
        // entry marker follow.
        boolean isContinuation = false;
        StringBuilder currentEntry = new StringBuilder();
        var output = new ArrayList<TestSuiteEntry>();
        // Reading from a StringReader keeps the line splitting of BufferedReader, which accepts
        // \n, \r or \r\n endings.
        try (
            BufferedReader bufferedReader = new BufferedReader(new StringReader(sim));
        ) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Trim the line to avoid trailing editor spaces
                line = line.trim();
                // Ignore empty lines
                if (line.isBlank())
                    continue;
                // Check if the given block is a comment and ignore the block.
                var isComment = line.startsWith(COMMENT_TOKEN);
                // Tested on the trimmed line, so leading spaces before the marker are accepted.
                var isNewEntry = line.startsWith(NEW_ENTRY_MARKER_TOKEN);
                // Only a trailing '+' counts as continuation; the '+' itself is dropped and the
                // next line is glued on with no space between.
                var continuesOnNewLine = line.endsWith(NEWLINE_MARKER_TOKEN);
                // Comment lines leave isContinuation unchanged, so a comment between a '+' line
                // and its continuation does not break the entry.
                if (isComment)
                    continue;
                // Once its identified a new entry the already present entry must be processed and added to the list of
                // entries after that start appending to a new entry.
                if (isNewEntry) {
                    // The first entry starts with an empty buffer, so nothing is emitted until a
                    // second entry or the end of input.
                    if (!currentEntry.isEmpty()) {
                        // The test number assigned to a test its based on its position inside the list.
                        var tag = String.valueOf(output.size() + 1);
                        // Process the previously part present entry first
                        TestSuiteEntry entry = processEntry(pgmName, currentEntry.toString(), tag);
                        output.add(entry);
                    }
                    // Since exists a new entry, redefine a new start for the already parsed broken entry.
                    currentEntry =
                        // If the new entry block continue on next line, remove the final new line token to append next
                        // block to the same broken entry.
                        (continuesOnNewLine
                            ? new StringBuilder(line.substring(0, line.length() - 1))
                            // If on the other side it was a simple entry, just add it.
                            : new StringBuilder(line)
                        );
                } else {
                    // Check it if the inserted block continue on next line
                    if (continuesOnNewLine) {
                        // Remove the last token
                        currentEntry.append(line, 0, line.length() - 1);
                    } else
                    // A line that ends the entry is valid only if the previous line announced its continuation
                    if (!isContinuation) {
                        // DO NOT continue if the entry was badly formatted.
                        throw new IllegalStateException("Invalid scp_sim line: %s".formatted(line));
                    } else {
                        // Append until the final character included.
                        currentEntry.append(line, 0, line.length());
                    }
                }
                // Updated after each kept line; a marker line without '+' followed by a plain line
                // throws below.
                isContinuation = continuesOnNewLine;
            }
            // If at the end of the parsing the currentEntry has been populated, the last scp sim block has not been
            // processed yet: build its complete test entry and insert it to the output list.
            if (!currentEntry.isEmpty()) {
                // The test number assigned to a test its based on its position inside the list.
                var tag = String.valueOf(output.size() + 1);
                // Process the previously part present entry first
                TestSuiteEntry entry = processEntry(pgmName, currentEntry.toString(), tag);
                // Without this flush the final entry would be lost, because no further marker
                // arrives to emit it.
                output.add(entry);
            }
        }
        catch (IOException e) {
            // The whole scp_sim text is in the message, which can be long for large files.
            throw new RuntimeException("Error parsing scp_sim: " + sim, e);
        }
        // At the end of the operation output will contain all the available entries processed from the scp_sim
        return output;
    }

    /**
     * Defines the processor that parses the entry to be extracted from the scp_sim and build the entry to be fill into the template.
     * <p>
     * Inputs parameters are marked as 'I', output parameters as 'E', while parameters starting with 'Inp' are used
     * to build the unique name of the entry.
     * </p>
     * 
     * @param pgmName                The name of the program to associate the generated tests with.
     * @param entry                  The unique entry present on the scp_sim.
     * @param tag                    The number of the test.
     * @return A newly generated operation to be added to the list of test entries to fill into the Velocity template.
     */
    private TestSuiteEntry processEntry(String pgmName, String entry, String tag){
        // Construct the regex matcher that use to divide the generated parameters
        var params = PARAMETER_RUNE.matcher(entry).results().map(MatchResult::group).toArray(String[]::new);
        // Initialize the data section, used to uniquely identify the entry. For each one, the assembled key data = value
        // will be used to indicate the purpose of the entry.
        var inpData = new HashMap<String, String>();
        // Initialize a map for the program parameters, which are common to all different entries.
        var inputParams = new HashMap<String, String>();
        // Keys starting with neither I, E nor Inp are dropped from both maps.
        var outputParams = new HashMap<String, String>();
        // Params are whatever the regex finds; text between matches, such as the marker itself, is
        // ignored.
        for (String param : params) {
            // Construct a new array that separate the key part from its value.
            var keyValue = param.split(PARAMETER_ASSIGNMENT_TOKEN, 2);
            // The key is always the first element
            var key = keyValue[0];
            // Don't want to display the double-quote string inside the value
            var value = keyValue[1].replaceAll("\"", "");
            // The 'Inp' prefix identifies the data used to name the entry
            var isInpData = key.startsWith(INP_MARKER_TOKEN);
            // If the first value its an I, its an input parameter
            var isInput = key.startsWith(PARAMETER_INPUT_TOKEN);
            // If the first value its an E, its an expected output parameter
            var isOutput = key.startsWith(PARAMETER_OUTPUT_TOKEN);
            // Inp keys also count as input when they start with "I", but this branch comes first,
            // so they go only to inpData.
            if (isInpData) {
                // Processes the inp data and add it to an intermedia container, used to build the test name.
                String processedKey = key.substring(INP_MARKER_TOKEN.length());
                // Only the value is normalized; the key after the prefix is used as given, though
                // the regex already limits it to letters, digits, '_' and '.'.
                String processedValue = NOT_HUMAN_READABLE_CHARS.matcher(value).replaceAll(NORMALIZATION_TOKEN);
                // A repeated Inp key keeps only its last value.
                inpData.put(processedKey, processedValue);
            } else {
                // Replace the first character of the key with the £ prefix.
                var paramName = PARAMETER_NAME_PREFIX + key.substring(1);
                // Place them in the respective containers
                if (isInput) {
                    // A repeated parameter keeps only its last value.
                    inputParams.put(paramName, value);
                } else if (isOutput) {
                    outputParams.put(paramName, value);
                }
            }
        }
        // Build the identifier of the input data, by reducing a stream of entries provided by the data inside the
        // inpData and joined with a separator
        var inpId = inpData.entrySet()
            .stream()
            // Construct each element of the stream joining its key and value with the separator.
            .map(mapEntry -> mapEntry.getKey() + SEPARATOR_TOKEN + mapEntry.getValue())
            // Catenate the strings using the SEPARATOR_TOKEN
            .reduce((current, next) -> current + SEPARATOR_TOKEN + next)
            // If the scp sim entry presented nothing, use a fallback empty string on the testName.
            .orElse("");
        // The test name is built following this format:
        // ```
        // test_{testNumber}_{programName}_{inpData}
        // ```
        var testName = "test%s%s%s%s%s%s".formatted(
            SEPARATOR_TOKEN,
            // Add the test number
            tag,
            SEPARATOR_TOKEN,
            // Add the program which the given test should call
            pgmName,
            SEPARATOR_TOKEN,
            // Add the built inpData, if its an empty string leave it as it is.
            inpId
        );
        // rawEntry holds the joined text with '+' markers removed, not the original lines.
        return new TestSuiteEntry(testName, entry, inputParams, outputParams);
    }
}
