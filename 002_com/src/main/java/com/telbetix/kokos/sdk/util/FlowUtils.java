/*
 * Runs a flow, which is a list of fun strings, one step at a time. Each step is dispatched through
 * ServiceCaller, and its output is parsed into the data-structure class chosen by the fun's
 * component. Any action funs the response carries are run next, and progress is recorded through a
 * tracking DAO held in a static field and shared by every call. A flow is loaded either by
 * dispatching a fun and reading the children of the returned data tree, or from a YAML script
 * under SCP_A11 in the app's libraries. Both loaders create a FlowContext with a random UUID only
 * when the context has no flow id yet. Step strings starting with "A(" are rewritten into an INP
 * fun by transformAtoF before they run.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.core.JsonParseException;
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

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(FlowUtils.class);
  /**
   * Directory segment joined with "<flowName>.yaml" when the YAML loader searches the app's
   * libraries for a flow script.
   */
  private static final String SCP_A11 = "SCP_A11";
  /**
   * Assigned only after a successful probe, and then kept for every later call in this class;
   * while it is null, each getTrackingDAO call builds and probes a new DAO.
   */
  private static FlowTrackingDAO trackingDAO;

  /**
   * startingStep is the index of the first fun to run, so a flow can be resumed part-way. The
   * context must already hold a FlowContext, because its name is read even when flow is null.
   */
  public static void executeFlow(Flow flow, ExecutionContext context, int startingStep)
      throws Exception {
    if (flow == null || flow.getFun() == null || flow.getFun().isEmpty()) {
      throw new Exception("No fun to process inside flow " + context.getFlowContext().getFlowName());
    }
    // If startingStep is at or past the list size, no step runs and the method returns normally.
    for (int i = startingStep; i < flow.getFun().size(); i++) {
      String funStr = flow.getFun().get(i);
      Fun fun;
      if (funStr.startsWith("A(")) {
        // For example, "A(PG(X))" becomes "F(PG(X))", so Fun.fromString can parse it before
        // transformAtoF rebuilds it.
        String replaced = "F(" + funStr.substring(2); // Sostituisce "A(" con "F("
        Fun aFun = Fun.fromString(replaced);
        fun = transformAtoF(aFun);
        // Appends " ID(<flow name>)" to the SS of the rebuilt fun.
        fun.setSS(fun.getSS() + " ID(" + context.getFlowContext().getFlowName() + ")");
      } else {
        fun = Fun.fromString(funStr);
      }

      LOGGER.info("Executing fun: {} inside flow {}", fun, context.getFlowContext().getFlowName());

      // Throws when the step returns a blocking message, which ends the loop and skips the
      // remaining steps.
      TelbetixDataStructure response = executeFunInsideFlow(context, fun, flow.getSetup());
      // Each action with a non-empty exec string is parsed and run with the flow's setup. An
      // action that fails to parse is logged and skipped, and the rest still run.
      if (response != null && response.getActions() != null && !response.getActions().isEmpty()) {
        for (TelbetixAction action : response.getActions()) {
          if (action.getExec() != null && !action.getExec().isEmpty()) {
            Fun actionFun;
            try {
              actionFun = Fun.fromString(action.getExec());
            } catch (RuntimeException e) {
              LOGGER.error(
                  "Error parsing action fun: {} inside flow {}",
                  action.getExec(),
                  context.getFlowContext().getFlowName(),
                  e);
              continue;
            }
            LOGGER.info(
                "Executing action fun: {} inside flow {}",
                actionFun,
                context.getFlowContext().getFlowName());
            // Raises the flow context's funToExecute count by one for each action, before the
            // action runs.
            context
                .getFlowContext()
                .setFunToExecute(context.getFlowContext().getFunToExecute() + 1);
            executeFunInsideFlow(context, actionFun, flow.getSetup());
            if (getTrackingDAO(context) != null) {
              getTrackingDAO(context).trackFun(context, fun, FunStatus.COMPLETED, null);
            }
          }
        }
      }
      // Marks the step COMPLETED only after the step and all its actions have returned. Tracking
      // is skipped when no DAO is available.
      if (getTrackingDAO(context) != null) {
        getTrackingDAO(context).trackFun(context, fun, FunStatus.COMPLETED, null);
      }
    }
  }

  /**
   * Dispatches fun, reads its output as a TelbetixDataTree, and turns each child's fun string into
   * one step. For FLU.OGG (matched case-insensitively) the flow name is obj1 T+P+K, so T="A",
   * P="B", K="C" gives "ABC"; for any other function it is K alone.
   */
  public static Flow loadFlowConfigurationFromLegacyScript(
      Fun fun, ExecutionContext context) throws Exception {
    Flow flow = new Flow();
    FlowSetup setup = new FlowSetup();

    String flowName =
        fun.getFunction().equalsIgnoreCase("FLU.OGG")
            ? fun.getObj1().getT() + fun.getObj1().getP() + fun.getObj1().getK()
            : fun.getObj1().getK();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    ServiceCaller serviceCaller = new ServiceCaller();
    serviceCaller.dispatch(fun, context, stream, false);
    TelbetixDataTree tree =
        ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTree.class);
    flow.setFun(new ArrayList<>());
    tree.getChildren().forEach(f -> flow.getFun().add(f.getFun()));
    // Takes the first option map listed under the fun's component in the tree setup. With no setup
    // the map is empty, so StopOnErr falls back to "No".
    Map<String, String> setupOptions =
        tree.getSetup() != null
            ? tree.getSetup().getOptions().get(fun.getComponent()).getFirst()
            : new HashMap<>();
    boolean stopOnError =
        setupOptions.getOrDefault("StopOnErr", "No").equalsIgnoreCase("Yes") ? true : false;
    setup.setStopOnError(stopOnError);
    flow.setSetup(setup);

    // An existing flow id is kept as is. Otherwise a new context gets a random UUID, the flow
    // name, the step count and the fun text.
    if (context.getFlowContext().getFlowId() == null
        || context.getFlowContext().getFlowId().isEmpty()) {
      FlowContext flowContext =
          new FlowContext(
              UUID.randomUUID().toString(), flowName, flow.getFun().size(), fun.toString());
      context.setFlowContext(flowContext);
    }

    return flow;
  }

  /**
   * Looks for SCP_A11/<flowName>.yaml through SourceManager across the app's libraries. The steps
   * and setup are taken from the file only when it is found and exists on disk.
   */
  public static Flow loadFlowConfigurationFromYaml(
      String flowName, Fun fun, ExecutionContext context) throws Exception {
    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    // Lets scripts carry fields that Loa11Script does not declare without failing the read.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // Ignora proprietà sconosciute

    Flow flow = new Flow();
    Path loa11FilePath =
        SourceManager.findFilePath(
            context.getApp().getLibraries(), Paths.get(SCP_A11, flowName + ".yaml"));
    if (loa11FilePath != null && Files.exists(loa11FilePath)) {
      Loa11Script loa11Script = mapper.readValue(loa11FilePath.toUri().toURL(), Loa11Script.class);
      flow.setFun(loa11Script.getFun());
      FlowSetup setup = loa11Script.getFlowSetup();
      flow.setSetup(setup);
    }

    if (context.getFlowContext().getFlowId() == null
        || context.getFlowContext().getFlowId().isEmpty()) {
      FlowContext flowContext =
          new FlowContext(
              UUID.randomUUID().toString(), flowName, flow.getFun().size(), fun.toString());
      context.setFlowContext(flowContext);
    }

    return flow;
  }

  /**
   * Returns the cached DAO, or creates one and keeps it if its probe succeeds. Outside a flow with
   * no DAO cached, the warning is logged before the probe and again if the probe fails.
   */
  public static FlowTrackingDAO getTrackingDAO(ExecutionContext executionContext) {
    if (!isFlow(executionContext) && trackingDAO == null) {
      LOGGER.warn("Database is not available");
    }

    // Prova ad usare il database se disponibile
    if (trackingDAO == null) {
      FlowTrackingDAO flowDao = new FlowTrackingDAO();
      if (flowDao.probe(executionContext)) {
        trackingDAO = flowDao;
      } else {
        LOGGER.warn("Database is not available");
      }
    }

    return trackingDAO;
  }

  public static boolean isFlow(ExecutionContext context) {
    FlowContext flowContext = context.getFlowContext();
    // A flow is in progress only when the flow id is non-null and non-empty. The context's
    // FlowContext itself must not be null.
    return flowContext.getFlowId() != null && !flowContext.getFlowId().isEmpty();
  }

  /**
   * Dispatches fun into a buffer, then records it as RUNNING, so the RUNNING record is written
   * after the call has already produced its output. The buffer is parsed into the class registered
   * for the fun's component code.
   */
  private static TelbetixDataStructure executeFunInsideFlow(
      ExecutionContext context, Fun fun, FlowSetup setup) throws Exception {
    ByteArrayOutputStream flowStep = new ByteArrayOutputStream();
    ServiceCaller serviceCallerStep = new ServiceCaller();
    serviceCallerStep.dispatch(fun, context, flowStep, false);

    if (getTrackingDAO(context) != null) {
      getTrackingDAO(context).trackFun(context, fun, FunStatus.RUNNING, null);
    }
    Class<? extends TelbetixDataStructure> targetClass =
        TelbetixDataStructureType.getFromCode(fun.getComponent()).getManagementClass();
    TelbetixDataStructure response;
    try {
      // Only a JSON parse failure is rewrapped with the component name; other read errors
      // propagate unchanged.
      response = ObjectMapperWrapper.getReader().readValue(flowStep.toByteArray(), targetClass);
    } catch (JsonParseException e) {
      throw new Exception(
          "Failed to execute fun: "
              + fun
              + " -> Component "
              + fun.getComponent()
              + " is not a valid TelbetixDataStructure");
    }

    // An UNAUTHORIZED message always stops the step. An ERROR stops it only when setup exists with
    // stop-on-error on. Either case records FAILED with the message text and throws. Any other
    // gravity is logged as a warning and the loop continues; for example, an ERROR with
    // stop-on-error off only warns.
    if (response != null && response.getMessages() != null && !response.getMessages().isEmpty()) {
      for (TelbetixMessage msg : response.getMessages()) {
        boolean isStopOnError = setup != null && setup.isStopOnError();
        if ((isStopOnError
                && msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR))
            || msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.UNAUTHORIZED)) {
          if (getTrackingDAO(context) != null) {
            getTrackingDAO(context).trackFun(context, fun, FunStatus.FAILED, msg.getMessage());
          }
          throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());
        } else {
          LOGGER.warn("Message during execution of fun: {} -> {}", fun, msg.getMessage());
        }
      }
    }
    return response;
  }

  // A(PG(*FLUSH) FU(IGA0300R) IN(IGAT0316) PA(BW200704) FI(0010))
  public static Fun transformAtoF(Fun aFun) {
    // Builds an INP fun whose INPUT packs the parts of the A fun into tagged pairs. Component goes
    // to PG, service to FU, function to ME, obj1–obj3 T/P/K to T1..K3, obj4–obj6 K only to K4..K6,
    // INPUT to D2 and P to PS.
    Fun fFun = new Fun();
    fFun.setComponent("INP");
    fFun.setService("B£_160_01");
    fFun.setFunction("");
    fFun.setP("Pos(Yes)");
    // A null part yields empty parentheses: component "X" with a null service gives "PG(X) FU()
    // ME(...".
    fFun.setINPUT("PG(" + (aFun.getComponent()!=null?aFun.getComponent():"") + ") " +
            "FU(" + (aFun.getService()!=null?aFun.getService():"") + ") " +
            "ME(" + (aFun.getFunction()!=null?aFun.getFunction():"") + ") " +
            "T1(" + (aFun.getObj1() != null && aFun.getObj1().getT() != null ? aFun.getObj1().getT() : "") + ") " +
            "P1(" + (aFun.getObj1() != null && aFun.getObj1().getP() != null ? aFun.getObj1().getP() : "") + ") " +
            "K1(" + (aFun.getObj1() != null && aFun.getObj1().getK() != null ? aFun.getObj1().getK() : "") + ") " +
            "T2(" + (aFun.getObj2() != null && aFun.getObj2().getT() != null ? aFun.getObj2().getT() : "") + ") " +
            "P2(" + (aFun.getObj2() != null && aFun.getObj2().getP() != null ? aFun.getObj2().getP() : "") + ") " +
            "K2(" + (aFun.getObj2() != null && aFun.getObj2().getK() != null ? aFun.getObj2().getK() : "") + ") " +
            "T3(" + (aFun.getObj3() != null && aFun.getObj3().getT() != null ? aFun.getObj3().getT() : "") + ") " +
            "P3(" + (aFun.getObj3() != null && aFun.getObj3().getP() != null ? aFun.getObj3().getP() : "") + ") " +
            "K3(" + (aFun.getObj3() != null && aFun.getObj3().getK() != null ? aFun.getObj3().getK() : "") + ") " +
            "K4(" + (aFun.getObj4() != null && aFun.getObj4().getK() != null ? aFun.getObj4().getK() : "") + ") " +
            "K5(" + (aFun.getObj5() != null && aFun.getObj5().getK() != null ? aFun.getObj5().getK() : "") + ") " +
            "K6(" + (aFun.getObj6() != null && aFun.getObj6().getK() != null ? aFun.getObj6().getK() : "") + ") " +
            "D2(" + (aFun.getINPUT()!=null?aFun.getINPUT():"") + ") " +
            "PS(" + (aFun.getP()!=null?aFun.getP():"") + ")");
    fFun.setG("NFIR");
    // NOTIFY and SS are copied unchanged from the A fun.
    fFun.setNOTIFY(aFun.getNOTIFY());
    fFun.setSS(aFun.getSS());

    return fFun;
  }
}
