/*
 * Runs a flow, an ordered list of fun strings, one step at a time through ServiceCaller and
 * collects a message for each step; it also builds flows from a legacy script response or a YAML
 * file. executeFlow walks the list from startingStep. Each string is parsed, with A( forms
 * rewritten by transformAtoF, then dispatched. Its output is read into the class for its
 * component, its messages become step messages and any actions it returns are dispatched in turn.
 * The flow setup's stop-on-error switch decides whether a failure throws or becomes an ERROR
 * message. A static tracking DAO, cached once its probe succeeds, records RUNNING, COMPLETED or
 * FAILED for each fun when present, and the loaders set a fresh FlowContext that executeFlow then
 * reads for the flow name and launching fun.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.dao.FlowTrackingDAO;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Flow;
import com.telbetix.kokos.sdk.model.FlowContext;
import com.telbetix.kokos.sdk.model.FlowSetup;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.Loa11Script;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage.TelbetixMessageGravity;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage.TelbetixMessageMode;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(FlowUtils.class);

	/**
	 * Shared by every caller once a probe succeeds; while the probe fails it stays null, so each
	 * getTrackingDAO call probes again.
	 */
	private static FlowTrackingDAO trackingDAO;

	private static final String SCP_A11 = "SCP_A11";

	/**
	 * Public and not final; used as the service of the wrapper fun built for FLU steps.
	 */
	public static String FLOW_SERVICE_NAME = "KS_194_05";

	/**
	 * Looks up the shared tracking DAO first; when it is null, every tracking call below is
	 * skipped.
	 */
	public static List<TelbetixMessage> executeFlow(Flow flow, ExecutionContext executionContext, int startingStep) throws Exception {
		return executeFlow(flow, executionContext, startingStep, getTrackingDAO(executionContext));

	}

	/**
	 * startingStep is a zero-based index into the fun list, while step numbers in messages are
	 * one-based (i + 1). Messages come back in step order, and an exception ends the loop only
	 * when stop-on-error is set.
	 */
	public static List<TelbetixMessage> executeFlow(Flow flow, ExecutionContext executionContext, int startingStep, FlowTrackingDAO trackingDAO) throws Exception {
		validateFlow(flow, executionContext);
		List<TelbetixMessage> messages = new ArrayList<>();
		boolean stopOnError = isStopOnError(flow);
		List<String> funList = flow.getFun();

		for (int i = startingStep; i < funList.size(); i++) {
			String funStr = funList.get(i);
			Fun fun = parseFunSafely(funStr, executionContext, stopOnError, messages, i + 1, trackingDAO);

			if (fun != null) {
				// A step whose text equals the fun recorded as launching the flow is marked
				// COMPLETED without being dispatched, which keeps the launching fun from running
				// again inside its own flow.
				if (fun.toString().equals(executionContext.getFlowContext().getFun())) {
					if (trackingDAO != null)
						trackingDAO.trackFun(executionContext, fun.toString(), FunStatus.COMPLETED, null);
				} else {
					TelbetixDataStructure response;

					// A FLU step is not dispatched as parsed: the raw step string becomes the
					// INPUT of an FBK fun on FLOW_SERVICE_NAME with function FLU.ESE.
					if (fun.getComponent().equals("FLU")) {
						Fun fluFun = Fun.builder().withComponent("FBK").withService(FLOW_SERVICE_NAME).withFunction("FLU.ESE").withINPUT(funStr);
						response = executeFunInsideFlow(executionContext, fluFun, stopOnError, messages, i + 1, trackingDAO);
					} else
						response = executeFunInsideFlow(executionContext, fun, stopOnError, messages, i + 1, trackingDAO);
					// With stop-on-error off, response is null when the dispatch failed or the
					// output could not be parsed, and then no actions run.
					if (response != null) {
						executeActionsFromResponse(response, executionContext, stopOnError, messages, i + 1, trackingDAO);
					}
				}
			}
		}

		return messages;
	}

	private static void validateFlow(Flow flow, ExecutionContext executionContext) throws Exception {
		// A null flow and an empty list are both rejected; the message reads the flow name, so the
		// flow context must already be set.
		if (flow == null || flow.getFun() == null || flow.getFun().isEmpty())
			throw new Exception("No fun to process inside flow " + executionContext.getFlowContext().getFlowName());
	}

	private static boolean isStopOnError(Flow flow) {
		FlowSetup setup = flow.getSetup();
		// A flow with no setup keeps running after errors.
		return setup != null && setup.isStopOnError();
	}

	private static Fun parseFunSafely(String funStr, ExecutionContext executionContext, boolean stopOnError, List<TelbetixMessage> messages, int step, FlowTrackingDAO trackingDAO) throws Exception {
		String flowName = executionContext.getFlowContext().getFlowName();
		try {
			Fun fun;
			// "A(x...)" is reparsed as "F(x...)", converted by transformAtoF, and the flow name is
			// appended to SS as an ID(...) token.
			if (funStr.startsWith("A(")) {
				fun = FlowUtils.transformAtoF(Fun.fromString("F(" + funStr.substring(2)));
				fun.setSS(fun.getSS() + " ID(" + flowName + ")");
			} else
				fun = Fun.fromString(funStr);

			// RUNNING is recorded only after a successful parse; a parse failure is recorded
			// FAILED under stop-on-error and is not tracked otherwise.
			if (trackingDAO != null)
				trackingDAO.trackFun(executionContext, funStr, FunStatus.RUNNING, null);
			return fun;
		} catch (RuntimeException e) {
			String errMsg = "Error parsing fun: " + funStr + " inside flow " + flowName;
			LOGGER.error(errMsg, e);
			if (stopOnError) {
				if (trackingDAO != null)
					trackingDAO.trackFun(executionContext, funStr, FunStatus.FAILED, null);
				throw new Exception(errMsg, e);
			} else {
				messages.add(writeMessage(step, funStr, errMsg, TelbetixMessageGravity.ERROR));
				return null;
			}
		}
	}

	/**
	 * Actions with a null or empty exec are skipped. Each dispatched action raises funToExecute in
	 * the flow context by one and reports under the step number of the fun that returned it.
	 * Actions returned by an action's own response are not run, since the result is discarded.
	 */
	private static void executeActionsFromResponse(TelbetixDataStructure response, ExecutionContext executionContext, boolean stopOnError, List<TelbetixMessage> messages, int step, FlowTrackingDAO trackingDAO) throws Exception {
		if (response.getActions() != null && !response.getActions().isEmpty()) {
			for (TelbetixAction action : response.getActions()) {
				if (action.getExec() != null && !action.getExec().isEmpty()) {
					Fun actionFun;
					try {
						actionFun = Fun.fromString(action.getExec());
						LOGGER.info("Executing action fun: {} inside flow {}", actionFun, executionContext.getFlowContext().getFlowName());
						executionContext.getFlowContext().setFunToExecute(executionContext.getFlowContext().getFunToExecute() + 1);
						executeFunInsideFlow(executionContext, actionFun, stopOnError, messages, step, trackingDAO);
					} catch (RuntimeException e) {
						String errMsg = "Error parsing action fun: " + action.getExec() + "  inside flow " + executionContext.getFlowContext().getFlowName();
						if (stopOnError)
							throw new Exception(errMsg, e);
						else {
							messages.add(writeMessage(step, action.getExec(), errMsg, TelbetixMessageGravity.ERROR));
							LOGGER.error(errMsg, e);
						}
					}
				}
			}
		}
	}

	private static TelbetixMessage writeMessage(int step, String fun, String msg, TelbetixMessageGravity gravity) {
		// Example: step 3, fun "F(X)", message "SUCCESS", gravity INFO gives "3: F(X) ---> INFO:
		// SUCCESS".
		return TelbetixMessageBuilder.builder().message(step + ": " + fun + " ---> " + gravity + ": " + msg).mode(TelbetixMessageMode.IN).gravity(gravity).build();
	}

	private static TelbetixDataStructure executeFunInsideFlow(ExecutionContext executionContext, Fun fun, boolean stopOnError, List<TelbetixMessage> messages, int step, FlowTrackingDAO trackingDAO) throws Exception {
		LOGGER.info("Executing fun: {} inside flow {}", fun, executionContext.getFlowContext().getFlowName());
		// Holds the dispatched fun's whole output in memory so it can be deserialized afterwards.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			new ServiceCaller().dispatch(fun, executionContext, stream, false);
		} catch (Exception e) {
			// A failed dispatch skips parsing, message handling and the final tracking below.
			return handleFunExecutionError(executionContext, fun, e, stopOnError, messages, step, trackingDAO);
		}

		TelbetixDataStructure response = parseResponse(executionContext, stream, fun, stopOnError, trackingDAO);
		handleResponseMessages(executionContext, fun, response, stopOnError, messages, step, trackingDAO);

		// COMPLETED is written only after the response messages pass; a stop-on-error throw there
		// leaves FAILED as the recorded status.
		if (trackingDAO != null)
			trackingDAO.trackFun(executionContext, fun.toString(), FunStatus.COMPLETED, null);
		return response;
	}

	private static TelbetixDataStructure handleFunExecutionError(ExecutionContext executionContext, Fun fun, Exception e, boolean stopOnError, List<TelbetixMessage> messages, int step, FlowTrackingDAO trackingDAO) throws Exception {
		// Under stop-on-error the fun is recorded FAILED and the cause is wrapped; otherwise the
		// failure is logged and added as an ERROR message so the flow continues.
		if (stopOnError) {
			if (trackingDAO != null)
				trackingDAO.trackFun(executionContext, fun.toString(), FunStatus.FAILED, null);
			throw new Exception("Failed to execute fun: " + fun + " -> " + e.getMessage(), e);
		} else {
			if (trackingDAO != null)
				trackingDAO.trackFun(executionContext, fun.toString(), FunStatus.COMPLETED, null);
			LOGGER.warn("Failed to execute fun: {} -> {}", fun, e.getMessage() != null ? e.getMessage() : e.toString());
			messages.add(writeMessage(step, fun.toString(), e.getMessage(), TelbetixMessageGravity.ERROR));
			return null;
		}
	}

	private static TelbetixDataStructure parseResponse(ExecutionContext executionContext, ByteArrayOutputStream stream, Fun fun, boolean stopOnError, FlowTrackingDAO trackingDAO) throws Exception {
		// The component code picks the class the output is read into, so each component's response
		// has its own shape; any JSON error is reported as an unsupported component.
		Class<? extends TelbetixDataStructure> targetClass = TelbetixDataStructureType.getFromCode(fun.getComponent()).getManagementClass();
		try {
			return ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), targetClass);
		} catch (JsonProcessingException e) {
			if (stopOnError) {
				if (trackingDAO != null)
					trackingDAO.trackFun(executionContext, fun.toString(), FunStatus.FAILED, null);
				throw new Exception("Failed to execute fun: " + fun + " -> Component " + fun.getComponent() + " is not supported");
			} else {
				LOGGER.warn("Component {} is not supported for fun: {}", fun.getComponent(), fun);
				return null;
			}
		}
	}

	private static void handleResponseMessages(ExecutionContext executionContext, Fun fun, TelbetixDataStructure response, boolean stopOnError, List<TelbetixMessage> messages, int step, FlowTrackingDAO trackingDAO) throws Exception {
		if (response != null && response.getMessages() != null && !response.getMessages().isEmpty()) {
			for (TelbetixMessage msg : response.getMessages()) {
				// ERROR and UNAUTHORIZED count as errors; other gravities are passed on unchanged.
				// The first error under stop-on-error throws, dropping the response's later
				// messages.
				boolean isError = msg.getGravity() == TelbetixMessageGravity.ERROR || msg.getGravity() == TelbetixMessageGravity.UNAUTHORIZED;
				if (stopOnError && isError) {
					if (trackingDAO != null)
						trackingDAO.trackFun(executionContext, fun.toString(), FunStatus.FAILED, msg.getMessage());
					throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());
				} else {
					LOGGER.warn("Message during execution of fun: {} -> {}", fun, msg.getMessage());
					messages.add(writeMessage(step, fun.toString(), msg.getMessage(), msg.getGravity()));
				}
			}
		} else {
			// A response without messages still yields one INFO "SUCCESS" message for its step.
			messages.add(writeMessage(step, fun.toString(), "SUCCESS", TelbetixMessageGravity.INFO));
		}
	}

	/**
	 * Dispatches the fun and reads its output as a TelbetixDataTree; each child's fun string
	 * becomes one step, in the children's order.
	 */
	public static Flow loadFlowConfigurationFromLegacyScript(Fun fun, ExecutionContext executionContext) throws Exception {
		Flow flow = new Flow();
		FlowSetup setup = new FlowSetup();

		// For FLU.OGG, in any case, the name is obj1's T, P and K joined with no separator; for
		// any other function it is K alone.
		String flowName = fun.getFunction().equalsIgnoreCase("FLU.OGG") ? fun.getObj1().getT() + fun.getObj1().getP()
				+ fun.getObj1().getK() : fun.getObj1().getK();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		new ServiceCaller().dispatch(fun, executionContext, stream, false);
		TelbetixDataTree tree = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTree.class);
		flow.setFun(new ArrayList<>());
		tree.getChildren().forEach(f -> {
			flow.getFun().add(f.getFun());
		});
		// With a setup present, options are looked up by the fun's component and the first map is
		// used; without one an empty map leaves stop-on-error off.
		Map<String, String> setupOptions = tree.getSetup() != null
				? tree.getSetup().getOptions().get(fun.getComponent()).getFirst()
				: new HashMap<>();
		// Only "Yes", in any case, turns stop-on-error on; a missing key counts as "No".
		boolean stopOnError = setupOptions.getOrDefault("StopOnErr", "No").equalsIgnoreCase("Yes");
		setup.setStopOnError(stopOnError);
		flow.setSetup(setup);
		// The context is replaced only when no flow id exists. The new one carries a random UUID,
		// the flow name, the step count and the launching fun's text that executeFlow compares
		// each step against.
		if (executionContext.getFlowContext().getFlowId() == null
				|| executionContext.getFlowContext().getFlowId().isEmpty()) {
			FlowContext flowContext = new FlowContext(UUID.randomUUID().toString(), flowName, flow.getFun().size(),
					fun.toString());
			executionContext.setFlowContext(flowContext);
		}
		return flow;
	}

	/**
	 * Looks for SCP_A11/<flowName>.yaml among the app's libraries; unknown YAML properties are
	 * ignored.
	 */
	public static Flow loadFlowConfigurationFromYaml(String flowName, Fun fun, ExecutionContext executionContext) throws Exception {
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Flow flow = new Flow();
		Path loa11FilePath = SourceManager.findFilePath(executionContext.getApp().getLibraries(), Paths.get(SCP_A11, flowName + ".yaml"));

		// The fun list and setup are filled in only when the file is found.
		if (loa11FilePath != null && Files.exists(loa11FilePath)) {
			Loa11Script loa11Script = mapper.readValue(loa11FilePath.toUri().toURL(), Loa11Script.class);
			flow.setFun(loa11Script.getFun());
			FlowSetup setup = loa11Script.getFlowSetup();
			flow.setSetup(setup);
		}
		if (executionContext.getFlowContext().getFlowId() == null
				|| executionContext.getFlowContext().getFlowId().isEmpty()) {
			FlowContext flowContext = new FlowContext(UUID.randomUUID().toString(), flowName, flow.getFun().size(),
					fun.toString());
			executionContext.setFlowContext(flowContext);
		}
		return flow;
	}

	/**
	 * Builds the DAO lazily and keeps it only if probe succeeds; otherwise null is returned and
	 * the next call probes again.
	 */
	public static FlowTrackingDAO getTrackingDAO(ExecutionContext executionContext) {
		if (!isFlow(executionContext) && trackingDAO == null)
			LOGGER.warn("Database is not available");

		if (trackingDAO == null) {

			FlowTrackingDAO flowDao = new FlowTrackingDAO();
			if (flowDao.probe(executionContext))
				trackingDAO = flowDao;
			else
				LOGGER.warn("Database is not available");

		}
		return trackingDAO;
	}

	/**
	 * The flow context must be non-null; a non-empty flow id marks execution inside a flow.
	 */
	public static boolean isFlow(ExecutionContext executionContext) {
		FlowContext flowContext = executionContext.getFlowContext();
		return flowContext.getFlowId() != null && !flowContext.getFlowId().isEmpty();
	}

	/**
	 * Builds a new INP fun whose INPUT packs every field of aFun into tagged parentheses; NOTIFY
	 * and SS are carried over unchanged.
	 */
	public static Fun transformAtoF(Fun aFun) {
		Fun fFun = new Fun();
		fFun.setComponent("INP");
		fFun.setService("B£_160_01");
		fFun.setFunction("");
		fFun.setP("Pos(Yes)");

		// Null parts become empty tags. Example: component X, service S, function M, everything
		// else null gives "PG(X) FU(S) ME(M) T1() P1() K1() ... D2() PS()"; objects 4 to 6
		// contribute only K.
		String d2 = "PG(" + (aFun.getComponent() != null ? aFun.getComponent() : "") + ") "
				+ "FU(" + (aFun.getService() != null ? aFun.getService() : "") + ") "
				+ "ME(" + (aFun.getFunction() != null ? aFun.getFunction() : "") + ") "

				+ "T1(" + (aFun.getObj1() != null && aFun.getObj1().getT() != null ? aFun.getObj1().getT() : "") + ") "
				+ "P1(" + (aFun.getObj1() != null && aFun.getObj1().getP() != null ? aFun.getObj1().getP() : "") + ") "
				+ "K1(" + (aFun.getObj1() != null && aFun.getObj1().getK() != null ? aFun.getObj1().getK() : "") + ") "

				+ "T2(" + (aFun.getObj2() != null && aFun.getObj2().getT() != null ? aFun.getObj2().getT() : "") + ") "
				+ "P2(" + (aFun.getObj2() != null && aFun.getObj2().getP() != null ? aFun.getObj2().getP() : "") + ") "
				+ "K2(" + (aFun.getObj2() != null && aFun.getObj2().getK() != null ? aFun.getObj2().getK() : "") + ") "

				+ "T3(" + (aFun.getObj3() != null && aFun.getObj3().getT() != null ? aFun.getObj3().getT() : "") + ") "
				+ "P3(" + (aFun.getObj3() != null && aFun.getObj3().getP() != null ? aFun.getObj3().getP() : "") + ") "
				+ "K3(" + (aFun.getObj3() != null && aFun.getObj3().getK() != null ? aFun.getObj3().getK() : "") + ") "
				+ "K4(" + (aFun.getObj4() != null && aFun.getObj4().getK() != null ? aFun.getObj4().getK() : "") + ") "
				+ "K5(" + (aFun.getObj5() != null && aFun.getObj5().getK() != null ? aFun.getObj5().getK() : "") + ") "
				+ "K6(" + (aFun.getObj6() != null && aFun.getObj6().getK() != null ? aFun.getObj6().getK() : "") + ") "

				+ "D2(" + (aFun.getINPUT() != null ? aFun.getINPUT() : "") + ") "
				+ "PS(" + (aFun.getP() != null ? aFun.getP() : "") + ")";
		fFun.setINPUT(d2);
		fFun.setG("NFIR");
		fFun.setNOTIFY(aFun.getNOTIFY());
		fFun.setSS(aFun.getSS());
		return fFun;
	}
}
