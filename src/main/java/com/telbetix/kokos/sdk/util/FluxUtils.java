/*
 * Loads a named flow of funs and runs it. loadFluxConfiguration reads the fun list and
 * stop-on-error setting from a YAML script under SCP_A11 in the app libraries, falls back to the
 * LOA11_SEY service, and gives the context a new flow id when it has none. executeFlux then
 * dispatches the funs in order from a given step, parses each response and records each step
 * through a FluxTrackingDAO. That DAO is kept in a static field once a probe succeeds.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.dao.FluxTrackingDAO;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Flow;
import com.telbetix.kokos.sdk.model.FlowContext;
import com.telbetix.kokos.sdk.model.FlowSetup;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.Loa11Script;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FluxUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FluxUtils.class);
    private static final String LOA11_SEY = "F(FLU;LOA11_SEY;FLU.ESE) 1(;;%s)";

    private static final String SCP_A11 = "SCP_A11";

    /**
     * Shared by all calls and threads; it stays null until a probe succeeds, so each lookup probes
     * again until then.
     */
    private static FluxTrackingDAO trackingDAO;

    /**
     * startingStep is a zero-based index into the fun list, so a flow can resume partway through;
     * a null or empty flow throws instead of doing nothing.
     */
    public static void executeFlux(Flow flux, ExecutionContext context, int startingStep) throws Exception {
        if (flux != null && flux.getFun() != null && !flux.getFun().isEmpty()) {

            for (int i = startingStep; i < flux.getFun().size(); i++) {
                Fun fun = Fun.fromString(flux.getFun().get(i));
                LOGGER.info("Executing fun: {} inside flux {}", fun, context.getFlowContext().getFlowName());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                new ServiceCaller().dispatch(fun, context, stream, false);

                FluxTrackingDAO dao = getTrackingDAO(context);
                if (dao != null) {
                    dao.trackFun(context, fun, FunStatus.RUNNING, null);
                }

                Class<? extends TelbetixDataStructure> targetClass = TelbetixDataStructureType.getFromCode(fun.getComponent()).getManagementClass();
                TelbetixDataStructure response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), targetClass);

                if (response != null && response.getMessages() != null && !response.getMessages().isEmpty()) {
                    for (TelbetixMessage msg : response.getMessages()) {
                        // && binds tighter than ||, so an ERROR message stops the flow only when
                        // stopOnError is set, while an UNAUTHORIZED message always stops it. The
                        // first message that stops it marks the fun FAILED and skips the remaining
                        // steps.
                        if (flux.getSetup() != null && flux.getSetup().isStopOnError() && msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR) || msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.UNAUTHORIZED)) {
                            if (dao != null) {
                                dao.trackFun(context, fun, FunStatus.FAILED, msg.getMessage());
                            }
                            throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());
                        }
                    }
                }
                // Reached only when no message stopped the fun, including when ERROR messages came
                // back with stopOnError off.
                if (dao != null) {
                    dao.trackFun(context, fun, FunStatus.COMPLETED, null);
                }

            }

        } else {
            throw new Exception("No fun to process");
        }
    }

    /**
     * Unknown YAML properties are ignored, so scripts may carry extra keys.
     */
    public static Flow loadFluxConfiguration(String fluxName, ExecutionContext context) throws Exception {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Flow flux = new Flow();
        FlowSetup setup = new FlowSetup();
        // The configured libraries are searched for SCP_A11/<fluxName>.yaml; a null or missing
        // path leads to the service fallback below.
        Path loa11FilePath = SourceManager.findFilePath(context.getApp().getLibraries(), Paths.get(SCP_A11, fluxName + ".yaml"));
        if (loa11FilePath != null && Files.exists(loa11FilePath)) {
                Loa11Script loa11Script = mapper.readValue(loa11FilePath.toUri().toURL(), Loa11Script.class);
                flux.setFun(loa11Script.getFun());
                setup = loa11Script.getFlowSetup();
                flux.setSetup(setup);
        }

        //If yaml s not available or no fun is defined check if I've information on LOA11_SEY file
        if (flux.getFun() == null || flux.getFun().isEmpty()) {
            // Call the LOA11_SEY service to retrieve the fun list of the flux
            Fun loa11 = Fun.fromString(String.format(LOA11_SEY, fluxName));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new ServiceCaller().dispatch(loa11, context, stream, false);
            TelbetixDataTree tree = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTree.class);

            flux.setFun(new ArrayList<>());

            //Reading already ordered fun from response
            tree.getChildren().forEach(f -> flux.getFun().add(f.getFun()));

            // Reads the first FLU option row of the service setup; StopOnErr equal to "Yes" in any
            // letter case turns stop-on-error on, and a missing entry counts as "No".
            Map<String, String> setupOptions = tree.getSetup().getOptions().get("FLU").getFirst();
            boolean stopOnError = setupOptions.getOrDefault("StopOnErr", "No").equalsIgnoreCase("Yes");
            setup.setStopOnError(stopOnError);
            flux.setSetup(setup);
        }
        // An existing flow id is kept; otherwise a random UUID id is created together with the
        // flow name and the number of funs.
        if (context.getFlowContext().getFlowId() == null || context.getFlowContext().getFlowId().isEmpty()) {
            FlowContext fluxContext = new FlowContext(UUID.randomUUID().toString(), fluxName, flux.getFun().size(), null);
            context.setFlowContext(fluxContext);
        }

        return flux;
    }

    /**
     * Returns the cached DAO, or probes a new one against this context and caches it only on
     * success; it returns null while the database can't be reached, and callers check for that
     * before tracking.
     */
    public static FluxTrackingDAO getTrackingDAO(ExecutionContext executionContext) {
        if (!isFlux(executionContext) && trackingDAO == null) {
            LOGGER.warn("Database is not available");
        }
        //Check if Database is available
        if(trackingDAO == null) {
                FluxTrackingDAO fluxDao = new FluxTrackingDAO();
                if (fluxDao.probe(executionContext)) {
                    trackingDAO = fluxDao;
                } else {
                    LOGGER.warn("Database is not available");
                }
        }
        return trackingDAO;
    }

    /**
     * True when the flow context has a non-empty flow id; the flow context itself must be
     * non-null.
     */
    public static boolean isFlux(ExecutionContext context) {
        FlowContext fluxContext = context.getFlowContext();
        return fluxContext.getFlowId() != null && !fluxContext.getFlowId().isEmpty();
    }
}
