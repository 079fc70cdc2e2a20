/*
 * Exposes flow operations as SDK tool methods. Each method is static and forwards its arguments
 * unchanged to the matching FlowUtils method, while the annotations supply the tool and parameter
 * descriptions. Loading and running are separate calls: a caller first gets a Flow from a YAML
 * lookup by name or from a legacy script built from the Fun, then passes that Flow with a start
 * step to executeFlow. isFlow and the tracking DAO accessor read flow-related state from the
 * ExecutionContext.
 */
package com.telbetix.kokos.tools;

import com.telbetix.kokos.sdk.dao.FlowTrackingDAO;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Flow;
import com.telbetix.kokos.sdk.tools.DataToolManager;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;
import com.telbetix.kokos.sdk.util.FlowUtils;

@SdkTool(name = "Flow",
         description = """
                 Flow tool is used to manage and execute flows of operations.""")
public class FlowDataToolManager extends DataToolManager {

    @SdkToolMethod(
            description = "Executes the specified flow (`Flow`) starting from the given step. Each step in the flow is processed in sequence, allowing for conditional logic and branching. Useful for orchestrating complex business processes.",
            params = {
                    @SdkToolMethod.Param(name = "flow",
                                         description = "The `Flow` object representing the flow configuration, including all steps and their parameters.",
                                         type = "com.telbetix.kokos.model.Flow"),
                    @SdkToolMethod.Param(name = "context",
                                         description = "The `ExecutionContext` providing runtime information, such as user, environment, and variables available during execution.",
                                         type = "com.telbetix.kokos.sdk.model.ExecutionContext"),
                    @SdkToolMethod.Param(
                            name = "startingStep",
                            description = "The zero-based index of the step from which to start execution. Allows partial execution or resuming from a specific point.",
                            type = "int")})
    public static void executeFlow(Flow flow, ExecutionContext context, int startingStep)
            throws Exception {
        // startingStep reaches FlowUtils unchecked, so any range handling for values below zero or
        // past the last step happens there.
        FlowUtils.executeFlow(flow, context, startingStep);
    }

    @SdkToolMethod(
            description = "Loads a flow configuration (`Flow`) by its name. First attempts to read the configuration from the local filesystem. If not found, retrieves it from a legacy system using a service call. This enables seamless migration and backward compatibility.",
            params = {
                    @SdkToolMethod.Param(name = "flowName",
                                         description = "The unique name or identifier of the flow to load."),
                    @SdkToolMethod.Param(name = "context",
                                         description = "The `ExecutionContext` providing runtime information, such as user, environment, and variables available during execution.",
                                         type = "com.telbetix.kokos.sdk.model.ExecutionContext")},
            returns = "com.telbetix.kokos.model.Flow")
    public static Flow loadFlowConfigurationFromYaml(String flowName, Fun fun, ExecutionContext context)
            throws Exception {
        // The name, the Fun and the context are forwarded as given, and the returned Flow comes
        // straight from FlowUtils.
        return FlowUtils.loadFlowConfigurationFromYaml(flowName, fun, context);
    }

    /**
     * Unlike the other public methods here, this one carries no SdkToolMethod annotation. It takes
     * no flow name and builds the Flow from the Fun and context alone.
     */
    public static Flow loadFlowConfigurationFromLegacyScript(Fun fun, ExecutionContext context)
            throws Exception {
        return FlowUtils.loadFlowConfigurationFromLegacyScript(fun, context);
    }

    @SdkToolMethod(
            description = "Retrieves the `FlowTrackingDAO` instance from the provided execution context. This DAO is used to track the execution status, history, and results of flows and their operations.",
            params = @SdkToolMethod.Param(
                    name = "context",
                    description = "The `ExecutionContext` providing runtime information, such as user, environment, and variables available during execution.",
                    type = "com.telbetix.kokos.sdk.model.ExecutionContext"),
            returns = "com.telbetix.kokos.dao.FlowTrackingDAO")
    private static FlowTrackingDAO getTrackingDAO(ExecutionContext context) {
        // The returned DAO is whatever FlowUtils resolves from this context; nothing is cached in
        // this class.
        return FlowUtils.getTrackingDAO(context);
    }

    @SdkToolMethod(
            description = "Checks if the current execution context is associated with a flow execution. Useful for conditional logic that depends on being inside or outside a flow.",
            params = @SdkToolMethod.Param(name = "context",
                                          description = "The `ExecutionContext` to check.",
                                          type = "com.telbetix.kokos.sdk.model.ExecutionContext"),
            returns = "boolean")
    public static boolean isFlow(ExecutionContext context) {
        // Callers can branch on this result before using flow-specific operations on the same
        // context.
        return FlowUtils.isFlow(context);
    }
}
