/*
 * Loads the bundled tool catalogue from a classpath YAML resource and turns it into a two-level
 * map of capability name to tool key to McpTool. The resource must be found by the class loader
 * before SourceManager resolves it to a file path. The file is read as UTF-8, bound to ToolsYaml,
 * and each tool entry is converted by McpTool.from, which also receives its own key and its
 * capability.
 */
package com.telbetix.kokos.sdk.mcptools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class McpToolManager {

    private static final String TOOLS_RESOURCE_PATH = "libraries/std/tools.yaml";

    public static Map<String, Map<String, McpTool>> loadTools() throws KokosException, URISyntaxException, IOException {

        URL resourceUrl = McpToolManager.class.getClassLoader().getResource(TOOLS_RESOURCE_PATH);
        // Throws a NullPointerException when the resource is absent; this check sits outside the
        // try, so that failure is not wrapped in KokosException.
        Objects.requireNonNull(resourceUrl, "tools.yaml not found in resources!");
        Path toolsPath = SourceManager.getFilePathFromResource(TOOLS_RESOURCE_PATH);

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        try {
            String content = Files.readString(toolsPath, StandardCharsets.UTF_8);
            // ToolsYaml treats every top-level key as a capability, so the YAML needs no fixed
            // root field.
            ToolsYaml toolsYaml = mapper.readValue(content, ToolsYaml.class);

            // capability -> (tool key -> tool), keeping the YAML order; on duplicate keys the first wins
            return toolsYaml.getCapabilities().entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            capEntry -> capEntry.getValue().entrySet().stream()
                                    .map(toolEntry -> McpTool.from(toolEntry.getKey(), capEntry.getKey(), toolEntry.getValue()))
                                    .collect(Collectors.toMap(McpTool::getKey, tool -> tool, (a, b) -> a, LinkedHashMap::new)),
                            (a, b) -> a,
                            LinkedHashMap::new
                    ));
        } catch (Exception e) {
            // Any read, binding or conversion failure, including one thrown inside the stream, is
            // rethrown with the resolved path for context.
            throw new KokosException("Error during tools.yaml mapping located into: " + toolsPath, e);
        }
    }
}
