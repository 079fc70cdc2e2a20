package com.telbetix.kokos.util.testgen;

import java.util.Map;

/**
 * Kind of builder for a test class entry, an abstraction used inside the template to ease the filling of a single
 * unique test.
 *
 * @param testName Name of the single JUnit test to be run.
 * @param rawEntry Raw parameters of the tests necessary for the DS and globals variable set before testing the program.
 * @param inputParams The input parameter to be passed to the called program.
 * @param outputParams The output parameter expected.
 */
public record TestSuiteEntry(
    String testName,
    String rawEntry,
    Map<String, String> inputParams,
    Map<String, String> outputParams
) {

}
