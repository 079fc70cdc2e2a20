package com.telbetix.kokos.util.testgen;

/**
 * Complete metadata required to apply the render to the currently loaded template.
 *
 * @param appName Name of the application whom tests are requested
 * @param packageName Package name used as a base for the generated test classes.
 */
public record TemplateMetadata(
    String appName,
    String packageName
) {
}
