/*
 * Exposes flow loading, execution and context checks as an SDK tool. The class holds no fields:
 * each static method passes its arguments unchanged to the same-named static method in FlowUtils
 * and returns its result. All behaviour and any state therefore live there or in the
 * ExecutionContext passed in. A Flow returned by either load method is the type executeFlow takes.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.dao.FlowTrackingDAO;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Flow;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;
import com.telbetix.kokos.sdk.util.FlowUtils;

/**
 * The annotation's name and description describe the tool as a whole, while each method's own
 * annotation describes that method.
 */
@SdkTool(name = "Flow", description = "Flow tool is used to manage and execute flows of operations.")
public class FlowDataToolManager extends DataToolManager {

	@SdkToolMethod(
			description = "Executes the specified flow (`Flow`) starting from the given step. "
					+ "Each step in the flow is processed in sequence, allowing for conditional logic and branching. "
					+ "Useful for orchestrating complex business processes.",
					params = {
							@SdkToolMethod.Param(name = "flow", description = "The `Flow` object representing the flow configuration, "
									+ "including all steps and their parameters.", type = "com.telbetix.kokos.sdk.model.Flow"),
							@SdkToolMethod.Param(name = "context", description = "The `ExecutionContext` providing runtime information, "
									+ "such as user, environment, and variables available during execution.", type = "com.telbetix.kokos.sdk.model.ExecutionContext"),
							@SdkToolMethod.Param(name = "startingStep", description = "The zero-based index of the step from which to start execution. "
									+ "Allows partial execution or resuming from a specific point.", type = "int")
					})
	public static void executeFlow(Flow flow, ExecutionContext context, int startingStep) throws Exception {
		// startingStep is forwarded without any range check here; 0 starts at the first step. Any
		// exception from FlowUtils propagates unchanged.
		FlowUtils.executeFlow(flow, context, startingStep);
	}

	@SdkToolMethod(
			description = "Loads a flow configuration (`Flow`) by its name. "
					+ "First attempts to read the configuration from the local filesystem. "
					+ "If not found, retrieves it from a legacy system using a service call. "
					+ "This enables seamless migration and backward compatibility.",
					params = {
							@SdkToolMethod.Param(name = "flowName", description = "The unique name or identifier of the flow to load."),
							@SdkToolMethod.Param(name = "context", description = "The `ExecutionContext` providing runtime information, "
									+ "such as user, environment, and variables available during execution.",
									type = "com.telbetix.kokos.sdk.model.ExecutionContext")
					},
					returns = "com.telbetix.kokos.sdk.model.Flow")
	public static Flow loadFlowConfigurationFromYaml(String flowName, Fun fun, ExecutionContext context) throws Exception {
		// fun is passed through to FlowUtils together with the flow name and context, and failures
		// propagate unchanged.
		return FlowUtils.loadFlowConfigurationFromYaml(flowName, fun, context);
	}
	
	/**
	 * Builds a Flow from fun and context alone, with no flow name, by delegating to FlowUtils.
	 * Unlike the other public methods it carries no SdkToolMethod annotation.
	 */
	public static Flow loadFlowConfigurationFromLegacyScript(Fun fun, ExecutionContext context) throws Exception {
		return FlowUtils.loadFlowConfigurationFromLegacyScript(fun, context);
	}

	@SdkToolMethod(
			description = "Retrieves the `FlowTrackingDAO` instance from the provided execution context. "
					+ "This DAO is used to track the execution status, history, and results of flows and their operations.",
					params = {
							@SdkToolMethod.Param(name = "context", description = "The `ExecutionContext` providing runtime information, "
									+ "such as user, environment, and variables available during execution.", type = "com.telbetix.kokos.sdk.model.ExecutionContext")
					},
					returns = "com.telbetix.kokos.sdk.dao.FlowTrackingDAO")

	private static FlowTrackingDAO getTrackingDAO(ExecutionContext context) {
		// Private, so only code inside this class can reach it; it returns whatever DAO FlowUtils
		// obtains from the context.
		return FlowUtils.getTrackingDAO(context);
	}

	@SdkToolMethod(
			description = "Checks if the current execution context is associated with a flow execution. "
					+ "Useful for conditional logic that depends on being inside or outside a flow.",
					params = {
							@SdkToolMethod.Param(name = "context", description = "The `ExecutionContext` to check.", type = "com.telbetix.kokos.sdk.model.ExecutionContext")
					},
					returns = "boolean")
	public static boolean isFlow(ExecutionContext context) {
		// The answer comes entirely from FlowUtils.isFlow inspecting the given context; nothing is
		// cached here, so each call asks again.
		return FlowUtils.isFlow(context);
	}
}
