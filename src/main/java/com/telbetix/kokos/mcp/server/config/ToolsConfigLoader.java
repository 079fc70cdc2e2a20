package com.telbetix.kokos.mcp.server.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.sdk.mcptools.McpToolManager;
import com.telbetix.kokos.sdk.mcptools.ToolYaml;
import com.telbetix.kokos.mcp.server.utils.Utilities;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton che carica la configurazione YAML degli strumenti MCP.
 * 
 * La configurazione viene letta dal classpath (tools-test.yaml oppure tools.yaml)
 * e unita con i file MCP_TOOLS/tools.yaml trovati nelle librerie sul filesystem.
 */
public class ToolsConfigLoader {
    
    private static final Logger logger = LoggerFactory.getLogger(ToolsConfigLoader.class);
    
    private static final String TOOLS_CONFIG_FILE = "tools.yaml";

    private static final String TEST_TOOLS_CONFIG_FILE = "tools-test.yaml";

    private static final String MCP_TOOLS_DIR = "MCP_TOOLS";
    private static final Path RELATIVE_CONFIG_PATH = Paths.get(MCP_TOOLS_DIR, TOOLS_CONFIG_FILE);
    /**
     * Resolved once at class load from BASE_DIR; each direct subdirectory is a lib that may hold
     * MCP_TOOLS/tools.yaml.
     */
    private static final Path LIBS_PATH = MicroExecutorBaseConfiguration.BASE_DIR.resolve("libs");

    
    // Singleton instance
    private static ToolsConfigLoader instance;
    
    private final ObjectMapper yamlMapper;
    /**
     * Replaced wholesale by loadAll, never mutated in place, so readers see either the old or the
     * new map.
     */
    private Map<String, Map<String, McpTool>> tools;
    private String loadedFrom;
    private boolean testToolsConfigLoaded;

    private ToolsConfigLoader() throws IOException {
        this.yamlMapper = new ObjectMapper(new YAMLFactory());
        loadAll();
    }

    /**
     * Two-pass load: base tools (test config or classpath tools.yaml) + filesystem libs
     * {@code MCP_TOOLS/tools.yaml} merged on top. Per-tool override: same capability+toolKey
     * in the filesystem file replaces the base entry; other tools of the capability stay intact.
     */
    private void loadAll() throws IOException {
        // Reset before each load so a reload does not keep the flag from an earlier run.
        testToolsConfigLoaded = false;
        List<String> sources = new ArrayList<>();

        Map<String, Map<String, McpTool>> baseTools = loadBaseToolsFromClasspath(sources);
        // When the test file was used the filesystem libs are ignored entirely, so tests get only
        // tools-test.yaml.
        Map<String, Map<String, McpTool>> fsTools = testToolsConfigLoaded
                ? null
                : loadToolsFromFilesystem(sources);

        Map<String, Map<String, McpTool>> merged = mergeToolMaps(baseTools, fsTools);

        // An empty result counts as a failure, so a config with no valid tools fails the same way
        // as a missing file.
        if (merged == null || merged.isEmpty()) {
            throw new IOException("Tools configuration file not found. "
                    + "Searched: classpath (" + TEST_TOOLS_CONFIG_FILE + ", " + TOOLS_CONFIG_FILE + "), "
                    + "filesystem libs (" + LIBS_PATH + "/*/" + RELATIVE_CONFIG_PATH + ")");
        }

        // Assigned only after a non-empty merge; on failure the previous map stays in place.
        this.tools = merged;
        this.loadedFrom = "merged: " + String.join(", ", sources);
        logToolsSummary();
    }

    /**
     * First-pass loader: builds the base tool map from the classpath.
     *
     * <p>Attempts test config ({@code tools-test.yaml}) first, then falls back to the
     * default classpath config ({@code tools.yaml}) via {@link McpToolManager}.
     * Sets {@link #testToolsConfigLoaded} to {@code true} when the test file is found
     * so that the second-pass filesystem merge can be skipped.
     * Appends the source label to {@code sources} when a file is successfully loaded.
     *
     * @param sources mutable list that receives human-readable source labels for logging
     * @return parsed tool map, or {@code null} if no classpath config was found
     */
    private Map<String, Map<String, McpTool>> loadBaseToolsFromClasspath(List<String> sources) {
        Map<String, Map<String, McpTool>> testTools = loadToolsFromClasspathFile(TEST_TOOLS_CONFIG_FILE);
        // An empty test file is treated as absent and loading falls through to tools.yaml.
        if (testTools != null && !testTools.isEmpty()) {
            testToolsConfigLoaded = true;
            sources.add("classpath (" + TEST_TOOLS_CONFIG_FILE + ")");
            logger.info("Loaded {} capabilities from test tools config", testTools.size());
            return testTools;
        }

        try {
            // Any exception from McpToolManager is logged and turned into null so the filesystem
            // pass can still supply tools.
            Map<String, Map<String, McpTool>> baseTools = McpToolManager.loadTools();
            if (baseTools == null || baseTools.isEmpty()) {
                logger.info("McpToolManager.loadTools() returned no tools");
                return null;
            }

            sources.add("classpath (" + TOOLS_CONFIG_FILE + ")");
            logger.info("Loaded {} capabilities from classpath base tools", baseTools.size());
            return baseTools;
        } catch (Exception e) {
            logger.warn("Failed to load base tools from classpath: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Loads a named tools configuration file entirely from the JVM classpath.
     *
     * <p>Uses {@link #yamlMapper} to parse the YAML into a {@link JsonNode} tree and then
     * delegates to {@link #jsonNodeToToolMap} for model binding.  Returns {@code null} when
     * the resource is absent so callers can treat this as a soft failure.
     *
     * @param fileName classpath resource name, e.g. {@code "tools-test.yaml"}
     * @return parsed tool map, or {@code null} if the resource was not found or could not be parsed
     */
    private Map<String, Map<String, McpTool>> loadToolsFromClasspathFile(String fileName) {
        // try-with-resources also works when the stream is null; a missing resource returns null
        // without an exception.
        try (InputStream is = ToolsConfigLoader.class.getClassLoader().getResourceAsStream(fileName)) {
            if (is == null) {
                return null;
            }

            JsonNode root = yamlMapper.readTree(is);
            return jsonNodeToToolMap(root);
        } catch (Exception e) {
            logger.warn("Failed to load {} from classpath: {}", fileName, e.getMessage());
            return null;
        }
    }
    
    /**
     * Second-pass loader: scans every sub-directory of {@link #LIBS_PATH} for a
     * {@code MCP_TOOLS/tools.yaml} file, parses each found file as a
     * {@link JsonNode}, and merges all of them into one tree via {@link Utilities#deepMerge}
     * before binding to tool models.
     *
     * <p>Skipped by {@link #loadAll()} when {@link #testToolsConfigLoaded} is {@code true}
     * (the test override bypasses the filesystem entirely).  Deep-merge means that when two libs
     * define the same capability key, their subtrees are merged keeping sub-keys from both.
     *
     * @param sources mutable list that receives the names of libs that contributed a file
     * @return parsed tool map from all discovered files, or {@code null} if none were found
     */
    private Map<String, Map<String, McpTool>> loadToolsFromFilesystem(List<String> sources) {
        JsonNode fsConfig = loadRawFilesystemConfig(sources);
        if (fsConfig == null) return null;
        return jsonNodeToToolMap(fsConfig);
    }

    private JsonNode loadRawFilesystemConfig(List<String> sources) {
        try {
            // A missing libs directory is a normal case and means no filesystem tools.
            if (!Files.isDirectory(LIBS_PATH)) {
                return null;
            }

            List<JsonNode> configs = new ArrayList<>();
            // The filter keeps only directories, so stray files in libs are skipped; iteration
            // order comes from the filesystem and is not sorted.
            try (DirectoryStream<Path> dirs = Files.newDirectoryStream(LIBS_PATH, Files::isDirectory)) {
                for (Path libDir : dirs) {
                    Path file = libDir.resolve(RELATIVE_CONFIG_PATH);
                    if (Files.exists(file)) {
                        logger.info("Found tools config in lib '{}': {}", libDir.getFileName(), file);
                        try (InputStream is = Files.newInputStream(file)) {
                            // An unreadable or malformed file is logged and skipped; the files of
                            // the other libs are still loaded.
                            configs.add(yamlMapper.readTree(is));
                            sources.add(libDir.getFileName().toString());
                        } catch (Exception e) {
                            logger.warn("Failed to load tools config in lib '{}': {}",
                                    libDir.getFileName(), e.getMessage());
                        }
                    }
                }
            }

            if (configs.isEmpty()) {
                return null;
            }

            // Folds the trees left to right; with one file that tree is returned as is.
            return configs.stream().reduce(Utilities::deepMerge).orElse(null);
        } catch (Exception e) {
            // Logged at INFO because a missing or unreadable libs tree is not treated as an error.
            logger.info("Filesystem libs scan not available: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Emits an INFO-level log line listing every capability and its tool keys.
     * Called once at the end of {@link #loadAll()} after a successful merge.
     */
    private void logToolsSummary() {
        // Counts every tool across all capabilities, e.g. two capabilities with 3 and 2 tools give
        // 5.
        int totalTools = tools.values().stream().mapToInt(Map::size).sum();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Loaded %d tools across %d capabilities (from %s):",
                totalTools, tools.size(), loadedFrom));
        for (Map.Entry<String, Map<String, McpTool>> entry : tools.entrySet()) {
            sb.append(String.format("%n  %s: %s", entry.getKey(), entry.getValue().keySet()));
        }
        logger.info(sb.toString());
    }
    
    /**
     * Converts a parsed YAML/JSON {@link JsonNode} tree into the canonical tool map used
     * throughout the loader.
     *
     * <p>Iterates two levels deep: first over capability names (top-level keys), then over
     * individual tool keys inside each capability.  Each tool node is bound to {@link ToolYaml}
     * via {@code yamlMapper.treeToValue} and then wrapped by {@link McpTool#from}.
     *
     * <p>Non-object nodes at either level are silently skipped (defensive guard against
     * misconfigured YAML).  Parse failures for individual tools are logged as warnings and
     * skipped rather than propagated, so one bad tool does not prevent the rest from loading.
     *
     * @param root the root {@link JsonNode} of the parsed YAML config
     * @return a {@code LinkedHashMap} preserving capability insertion order;
     *         empty if {@code root} has no object-valued children
     */
    private Map<String, Map<String, McpTool>> jsonNodeToToolMap(JsonNode root) {
        Map<String, Map<String, McpTool>> result = new LinkedHashMap<>();

        root.fieldNames().forEachRemaining(capName -> {
            JsonNode capNode = root.get(capName);
            // Scalars or lists at capability level are skipped rather than failing the whole load.
            if (!capNode.isObject()) return;

            Map<String, McpTool> capTools = new LinkedHashMap<>();
            capNode.fieldNames().forEachRemaining(toolKey -> {
                JsonNode toolNode = capNode.get(toolKey);
                if (!toolNode.isObject()) return;
                try {
                    ToolYaml toolYaml = yamlMapper.treeToValue(toolNode, ToolYaml.class);
                    // The YAML key becomes the tool key and the parent key its capability.
                    McpTool mcpTool = McpTool.from(toolKey, capName, toolYaml);
                    capTools.put(toolKey, mcpTool);
                } catch (Exception e) {
                    logger.warn("Failed to parse tool {}.{}: {}", capName, toolKey, e.getMessage());
                }
            });

            // A capability whose tools all failed to parse is left out, so it does not appear as
            // an empty entry.
            if (!capTools.isEmpty()) {
                result.put(capName, capTools);
            }
        });

        return result;
    }

    /**
     * Two-level union of two capability/tool maps.
     *
     * <p>At the capability level the union is by key (both maps may contribute tools to the
     * same capability).  At the tool level the entry from {@code override} wins wholesale:
     * a tool with the same key in both maps is the filesystem tool only — the base entry is
     * not merged into it.
     *
     * <p>Null arguments are treated as empty; returns {@code null} only when both inputs are
     * null.  The override value for an existing key is stored as a fresh {@code LinkedHashMap}
     * to avoid aliasing the caller's instance.
     *
     * @param base     the lower-priority map (e.g. classpath tools)
     * @param override the higher-priority map (e.g. filesystem libs tools); may be {@code null}
     * @return merged map, or {@code null} if both inputs are {@code null}
     */
    private Map<String, Map<String, McpTool>> mergeToolMaps(Map<String, Map<String, McpTool>> base,
                                                             Map<String, Map<String, McpTool>> override) {
        if (base == null && override == null) return null;
        // When one side is null the other map is returned as the same instance, not copied.
        if (base == null) return override;
        if (override == null) return base;

        // Copy keeps base order; capabilities found only in override are appended after it.
        Map<String, Map<String, McpTool>> merged = new LinkedHashMap<>(base);
        for (Map.Entry<String, Map<String, McpTool>> capEntry : override.entrySet()) {
            // merge runs the lambda only for keys in both maps; a capability found only in
            // override is stored as the override's own inner map.
            merged.merge(capEntry.getKey(), capEntry.getValue(), (baseTools, overrideTools) -> {
                Map<String, McpTool> mergedTools = new LinkedHashMap<>(baseTools);
                // Same tool key in both maps: the override tool replaces the base tool as a whole.
                // Example: base {a,b} and override {b,c} give {a,b(override),c}.
                mergedTools.putAll(overrideTools);
                return mergedTools;
            });
        }
        return merged;
    }

    /**
     * Thread-safe Singleton accessor. Lazily initialises the loader on first call.
     * Does NOT re-read the filesystem on subsequent calls.
     *
     * @return the shared {@link ToolsConfigLoader} instance
     * @throws RuntimeException wrapping an {@link IOException} if the config cannot be loaded
     */
    public static synchronized ToolsConfigLoader getInstance() {
        // synchronized on the class makes the first construction happen once; a failed
        // construction leaves instance null so the next call tries again.
        if (instance == null) {
            try {
                instance = new ToolsConfigLoader();
            } catch (IOException e) {
                // Turns the checked exception into an unchecked one so callers of getInstance need
                // no throws clause.
                throw new RuntimeException("Failed to load tools configuration", e);
            }
        }
        return instance;
    }

    /** Human-readable label of where the tools were loaded from (e.g. "merged: classpath (tools.yaml)"). */
    public String getLoadedFrom() { return loadedFrom; }

    /**
     * Re-runs the full two-pass load (classpath + optional filesystem) and replaces the
     * current in-memory tool map.  After this call, subsequent {@link #getTool} and related
     * accessors reflect the newly loaded configuration.
     *
     * @throws IOException if no tools configuration file can be found in any search scope
     */
    public synchronized void reload() throws IOException {
        // Synchronized on the instance, while getInstance locks the class, so the two do not block
        // each other; readers such as getTool take no lock.
        loadAll();
    }

    /**
     * Returns the {@link McpTool} for the given capability/tool pair, or {@code null}
     * if either key is absent from the loaded configuration.
     *
     * @param capability the top-level capability key, e.g. {@code "KOKOSLAB"}
     * @param toolKey    the tool key within that capability, e.g. {@code "rownbb"}
     * @return the matching tool, or {@code null}
     */
    public McpTool getTool(String capability, String toolKey) {
        // Reads the current map reference; a map swapped in by a concurrent reload may or may not
        // be seen.
        Map<String, McpTool> capTools = tools.get(capability);
        return capTools != null ? capTools.get(toolKey) : null;
    }

    /**
     * Convenience shortcut for accessing the class name of a tool directly.
     *
     * @param capability the top-level capability key, e.g. {@code "KOKOSLAB"}
     * @param toolKey    the tool key within that capability, e.g. {@code "rownbb"}
     * @return the class name of the tool, or {@code null} if not found
     */
    public String getToolClass(String capability, String toolKey) {
        McpTool tool = getTool(capability, toolKey);
        return tool != null ? tool.getClassName() : null;
    }

    /**
     * Returns an unmodifiable view of all loaded capability keys.
     *
     * @return set of capability names, e.g. {@code {"KOKOSLAB", "ADMINISTRATION"}};
     *         empty if no capabilities are loaded
     */
    public Set<String> getCapabilities() {
        // The returned view is of the map current at call time; after a reload it still shows the
        // old map.
        return Collections.unmodifiableSet(tools.keySet());
    }

    /**
     * Returns an unmodifiable view of the tool keys registered for a given capability.
     *
     * @param capability the top-level capability key to look up
     * @return set of tool keys; empty set if the capability is unknown or has no tools
     */
    public Set<String> getToolKeys(String capability) {
        Map<String, McpTool> capTools = tools.get(capability);
        return capTools != null ? Collections.unmodifiableSet(capTools.keySet()) : Collections.emptySet();
    }
}
