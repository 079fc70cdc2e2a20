/*
 * Builds MCP tool specifications for the tools a ToolsConfigLoader lists under each capability,
 * binding each one to the given IDataProvider. There are two parallel paths. The session-based
 * path honours a configured class name by calling that class's static create method reflectively,
 * while the stateless path skips such tools. Otherwise both choose GraphQLToolSpec when the
 * definition has a GraphQL query and FunToolSpec when it has a Fun. Per-tool failures are logged
 * and yield null, and the list builders drop nulls, so a failing tool is left out rather than
 * failing the whole list.
 */
package com.telbetix.kokos.mcp.server.factory;

import com.telbetix.kokos.mcp.server.config.ToolsConfigLoader;
import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.mcp.server.toolspecs.base.FunToolSpec;
import com.telbetix.kokos.mcp.server.toolspecs.base.GraphQLToolSpec;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolSpecificationFactory {

    private static final Logger logger = LoggerFactory.getLogger(ToolSpecificationFactory.class);

    private final ToolsConfigLoader configLoader;

    public ToolSpecificationFactory() {
        this.configLoader = ToolsConfigLoader.getInstance();
    }

    public List<McpServerFeatures.SyncToolSpecification> createToolsForCapability(String capability, IDataProvider connector) {
        List<McpServerFeatures.SyncToolSpecification> tools = new ArrayList<>();

        // Result order follows the loader's key order. Tools that produce null are omitted, so the
        // list may be shorter than the key list, or empty.
        for (String toolKey : configLoader.getToolKeys(capability)) {
            try {
                McpServerFeatures.SyncToolSpecification tool = createTool(capability, toolKey, connector);
                if (tool != null) {
                    tools.add(tool);
                }
            } catch (Exception e) {
                logger.error("Failed to create tool: {} for capability: {}", toolKey, capability, e);
            }
        }

        return tools;
    }

    /**
     * Returns null rather than throwing for missing configuration, definitions it cannot dispatch,
     * and creation errors.
     */
    public McpServerFeatures.SyncToolSpecification createTool(String capability, String toolKey, IDataProvider connector) {
        try {
            // A null or "DEFAULT" class name means no custom class; any other value is treated as
            // a fully qualified class name.
            String className = configLoader.getToolClass(capability, toolKey);

            // Reflection-based creation for tools with an explicit class name
            // exposing a static create(IDataProvider) method.
            if (className != null && !"DEFAULT".equals(className)) {
                logger.debug("Creating tool {}.{} via reflection: {}", capability, toolKey, className);
                return createToolByReflection(className, connector);
            }

            // Auto-dispatch based on tool definition content:
            //   - tool.query.graphql present → GraphQLToolSpec
            //   - tool.fun present           → FunToolSpec
            McpTool tool = configLoader.getTool(capability, toolKey);
            if (tool == null) {
                logger.error("Tool configuration not found for {}.{}", capability, toolKey);
                return null;
            }

            // The GraphQL check runs first, so a definition holding both a GraphQL query and a Fun
            // becomes a GraphQLToolSpec.
            if (tool.getQuery() != null && tool.getQuery().getGraphql() != null) {
                logger.debug("Creating tool {}.{} as GraphQLToolSpec (auto-dispatched)", capability, toolKey);
                return GraphQLToolSpec.create(capability, toolKey, connector);
            }

            if (tool.getFun() != null) {
                logger.debug("Creating tool {}.{} as FunToolSpec (auto-dispatched)", capability, toolKey);
                return FunToolSpec.create(capability, toolKey, connector);
            }

            logger.error("Tool {}.{} has neither 'fun' nor 'query.graphql' — cannot dispatch", capability, toolKey);
            // Null here tells the list builder to skip this tool.
            return null;

        } catch (Exception e) {
            // Catching here turns reflection failures, including exceptions thrown inside the
            // target's create method, into a logged null instead of letting them reach callers.
            logger.error("Failed to create tool {}.{}: {}", capability, toolKey, e.getMessage(), e);
            return null;
        }
    }

    private McpServerFeatures.SyncToolSpecification createToolByReflection(String className, IDataProvider connector) throws Exception {
        Class<?> toolClass = Class.forName(className);
        // getMethod finds only public methods, and this one must take exactly one IDataProvider
        // parameter. Invoking with a null receiver requires the method to be static; otherwise a
        // NullPointerException follows.
        Method createMethod = toolClass.getMethod("create", IDataProvider.class);
        Object result = createMethod.invoke(null, connector);

        // A create method that returns another type, or null, is logged and the tool is skipped.
        if (result instanceof McpServerFeatures.SyncToolSpecification) {
            return (McpServerFeatures.SyncToolSpecification) result;
        } else {
            logger.error("Create method for class {} did not return SyncToolSpecification", className);
            return null;
        }
    }

    public List<McpStatelessServerFeatures.SyncToolSpecification> createStatelessToolsForCapability(
            String capability, IDataProvider connector) {
        List<McpStatelessServerFeatures.SyncToolSpecification> tools = new ArrayList<>();

        for (String toolKey : configLoader.getToolKeys(capability)) {
            try {
                McpStatelessServerFeatures.SyncToolSpecification tool = createStatelessTool(
                        capability, toolKey, connector);
                if (tool != null) {
                    tools.add(tool);
                }
            } catch (Exception e) {
                logger.error("Failed to create stateless tool: {} for capability: {}", toolKey, capability, e);
            }
        }

        return tools;
    }

    public McpStatelessServerFeatures.SyncToolSpecification createStatelessTool(
            String capability, String toolKey, IDataProvider connector) {
        try {
            // Any explicit class name other than "DEFAULT" makes the tool unavailable in stateless
            // mode, even though the session-based path would build it.
            String className = configLoader.getToolClass(capability, toolKey);

            // Note: Stateless mode does not use reflection-based tool creation.
            if (className != null && !"DEFAULT".equals(className)) {
                logger.warn("Stateless mode does not support legacy reflection-based tools ({}.{}). Skipping.", capability, toolKey);
                return null;
            }

            // Auto-dispatch based on tool definition content:
            //   - tool.query.graphql present → GraphQLToolSpec.createStateless
            //   - tool.fun present           → FunToolSpec.createStateless
            McpTool tool = configLoader.getTool(capability, toolKey);
            if (tool == null) {
                logger.error("Tool configuration not found for {}.{}", capability, toolKey);
                return null;
            }

            // Same precedence as createTool: GraphQL comes before Fun, and the result is null when
            // neither is configured.
            if (tool.getQuery() != null && tool.getQuery().getGraphql() != null) {
                logger.debug("Creating stateless tool {}.{} as GraphQLToolSpec", capability, toolKey);
                return GraphQLToolSpec.createStateless(capability, toolKey, connector);
            }

            if (tool.getFun() != null) {
                logger.debug("Creating stateless tool {}.{} as FunToolSpec", capability, toolKey);
                return FunToolSpec.createStateless(capability, toolKey, connector);
            }

            logger.error("Tool {}.{} has neither 'fun' nor 'query.graphql' — cannot dispatch", capability, toolKey);
            return null;
        } catch (Exception e) {
            logger.error("Failed to create stateless tool {}.{}: {}", capability, toolKey, e.getMessage(), e);
            return null;
        }
    }

    public List<String> getAvailableCapabilities() {
        // Returns a fresh list, so callers can modify it without touching the loader's collection.
        return new ArrayList<>(configLoader.getCapabilities());
    }

    public List<String> getToolsForCapability(String capability) {
        return new ArrayList<>(configLoader.getToolKeys(capability));
    }
}
