/*
 * Builds MCP tool specifications for every capability that ToolSpecificationFactory reports and
 * keeps them grouped by capability name in two parallel maps, one for stateful servers and one for
 * stateless servers. The constructor loads everything at once and then registers the new object as
 * the process-wide instance, so getInstance works only after one construction. Callers get
 * flattened tool lists for a capability filter, where "*" selects all. reload rebuilds both maps
 * from the factory.
 */
package com.telbetix.kokos.mcp.server.factory;

import com.telbetix.kokos.mcp.server.connectors.IDataProvider;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedCapabilitiesManager {
    private static final Logger logger = LoggerFactory.getLogger(UnifiedCapabilitiesManager.class);
    /**
     * Holds the most recently constructed manager; each new construction replaces it.
     */
    private static UnifiedCapabilitiesManager instance;

    private final IDataProvider connector;
    private final ToolSpecificationFactory toolFactory;

    /**
     * Insertion-ordered, so flattened tool lists follow the order in which the factory listed the
     * capabilities.
     */
    private final Map<String, List<McpServerFeatures.SyncToolSpecification>> toolsByCapability;
    private final Map<String, List<McpStatelessServerFeatures.SyncToolSpecification>> statelessToolsByCapability;

    public UnifiedCapabilitiesManager(IDataProvider connector) {
        this.connector = connector;
        this.toolFactory = new ToolSpecificationFactory();
        this.toolsByCapability = new LinkedHashMap<>();
        this.statelessToolsByCapability = new LinkedHashMap<>();

        // The maps are filled before the instance is published, so code that calls getInstance
        // during loading still sees the previous manager or gets the exception.
        loadAllCapabilities();
        instance = this;
    }

    public static UnifiedCapabilitiesManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("UnifiedCapabilitiesManager has not been initialized yet");
        }
        return instance;
    }

    private void loadAllCapabilities() {
        logger.info("Loading all capabilities from configuration...");

        List<String> capabilities = toolFactory.getAvailableCapabilities();
        logger.info("Found {} capabilities: {}", capabilities.size(), capabilities);

        for (String capability : capabilities) {
            loadCapability(capability);
        }

        logger.info("Successfully loaded {} tools across {} capabilities",
                getToolCount(), capabilities.size());
    }

    /**
     * A failure in one capability is logged and skipped so the others still load. If the stateless
     * step throws, the stateful list already stored for that capability stays, while the stateless
     * map has no entry for it.
     */
    private void loadCapability(String capability) {
        try {
            logger.debug("Loading capability: {}", capability);

            List<McpServerFeatures.SyncToolSpecification> tools =
                    toolFactory.createToolsForCapability(capability, connector);
            toolsByCapability.put(capability, tools);

            List<McpStatelessServerFeatures.SyncToolSpecification> statelessTools =
                    toolFactory.createStatelessToolsForCapability(capability, connector);
            statelessToolsByCapability.put(capability, statelessTools);

        } catch (Exception e) {
            logger.error("Failed to load capability: {}", capability, e);
        }
    }

    public List<McpServerFeatures.SyncToolSpecification> getAllTools() {
        return getToolsForCapabilities(List.of("*"));
    }

    public List<McpStatelessServerFeatures.SyncToolSpecification> getAllStatelessTools() {
        return getStatelessToolsForCapabilities(List.of("*"));
    }

    /**
     * Any "*" in the request wins over the other names, so ["billing", "*"] returns every
     * stateless tool. Otherwise unknown names are logged and skipped, and a name given twice adds
     * its tools twice.
     */
    public List<McpStatelessServerFeatures.SyncToolSpecification> getStatelessToolsForCapabilities(List<String> capabilities) {
        if (capabilities.contains("*")) {
            List<McpStatelessServerFeatures.SyncToolSpecification> all = new ArrayList<>();
            statelessToolsByCapability.values().forEach(all::addAll);
            return all;
        }
        List<McpStatelessServerFeatures.SyncToolSpecification> result = new ArrayList<>();
        for (String capability : capabilities) {
            List<McpStatelessServerFeatures.SyncToolSpecification> tools = statelessToolsByCapability.get(capability);
            if (tools != null) {
                result.addAll(tools);
            } else {
                logger.warn("Requested capability '{}' not found, skipping", capability);
            }
        }
        return result;
    }

    /**
     * Uses the same selection rules as the stateless variant but reads the stateful map; an empty
     * request list yields an empty result.
     */
    public List<McpServerFeatures.SyncToolSpecification> getToolsForCapabilities(List<String> capabilities) {

        if (capabilities.contains("*")) {
            List<McpServerFeatures.SyncToolSpecification> all = new ArrayList<>();
            toolsByCapability.values().forEach(all::addAll);
            return all;
        }

        List<McpServerFeatures.SyncToolSpecification> result = new ArrayList<>();

        for (String capability : capabilities) {
            List<McpServerFeatures.SyncToolSpecification> tools = toolsByCapability.get(capability);
            if (tools != null) {
                result.addAll(tools);
            } else {
                logger.warn("Requested capability '{}' not found, skipping", capability);
            }
        }

        return result;
    }

    /**
     * Counts only the stateful tool lists; stateless tools are not included.
     */
    public int getToolCount() {
        return toolsByCapability.values().stream()
                .mapToInt(List::size)
                .sum();
    }

    /**
     * Both maps are cleared before loading. A capability the factory no longer lists therefore
     * disappears, and one that fails during reload is left absent rather than kept from before.
     */
    public void reload() {
        logger.info("Reloading all capabilities...");

        toolsByCapability.clear();
        statelessToolsByCapability.clear();

        loadAllCapabilities();

        logger.info("Reload completed. Now have {} tools", getToolCount());
    }

}
