/*
 * Loads a flux, an ordered list of fun strings plus a setup, and runs it step by step.
 * loadFluxConfiguration reads a YAML script found under SCP_A11 in the app libraries, falls back
 * to the data tree returned by the LOA11_SEY fun when that gives no fun, and gives the execution
 * context a new FluxContext if it has no flux id yet. executeFlux then dispatches each fun from
 * the starting step, parses its response into the component's data structure, and throws on a
 * blocking message. Each step's state is recorded through a tracking DAO that getTrackingDAO
 * probes once and caches in a static field.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.dao.FluxTrackingDAO;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Flux;
import com.telbetix.kokos.sdk.model.FluxContext;
import com.telbetix.kokos.sdk.model.FluxSetup;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FluxUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FluxUtils.class);
    /**
     * Fun template for loading a flux definition; the %s slot receives the flux name.
     */
    private static final String LOA11_SEY = "F(FLU;LOA11_SEY;FLU.ESE) 1(;;%s)";

    /**
     * Folder searched inside the app libraries for the <fluxName>.yaml script.
     */
    private static final String SCP_A11 = "SCP_A11";

    /**
     * Null until a probe succeeds in getTrackingDAO; after that the same instance is returned to
     * every caller and never replaced.
     */
    private static FluxTrackingDAO trackingDAO;

    /**
     * Execute a Flux using the execution context provided, starting from the step expressed in input
     *
     * @param flux            The Flux instance to execute
     * @param executionContext The Execution Context with User and App details
     * @param startingStep    The step in the Flux from which the execution must start
     * @throws Exception Any exception that can raise during the execution or the data persistence
     */
    public static void executeFlux(Flux flux, ExecutionContext executionContext, int startingStep) throws Exception {
        // A null flux, a null fun list or an empty one all end in the "No fun to process"
        // exception.
        if (flux != null && flux.getFun() != null && !flux.getFun().isEmpty()) {
            // startingStep must not be negative; a value at or past the list size runs no step and
            // returns without error.
            for (int i = startingStep; i < flux.getFun().size(); i++) {
                String f = flux.getFun().get(i);
                Fun fun = Fun.fromString(f);
                LOGGER.info("Executing fun: " + fun + " inside flux " + executionContext.getFluxContext().getFluxName());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The service writes its whole response into the in-memory stream, which is parsed
                // below; RUNNING is tracked only after this returns, so a dispatch that throws
                // leaves no tracking entry for the step.
                new ServiceCaller(ApiVersion.V2).dispatch(fun, executionContext, stream);

                // Tracking RUNNING state
                FluxTrackingDAO dao = getTrackingDAO(executionContext);
                if (dao != null) {
                    dao.trackFun(executionContext, fun, FunStatus.RUNNING, null);
                }

                // Check messages
                Class<? extends TelbetixDataStructure> targetClass = TelbetixDataStructureType.getFromCode(fun.getComponent()).getManagementClass();
                TelbetixDataStructure sds = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), targetClass);
                if (sds != null && sds.getMessages() != null && !sds.getMessages().isEmpty()) {
                    for (TelbetixMessage msg : sds.getMessages()) {
                        // UNAUTHORIZED always aborts the flux, while ERROR aborts only when the
                        // setup has stopOnError set; with stopOnError false an ERROR message is
                        // passed over and the fun is tracked COMPLETED.
                        if ((flux.getSetup().isStopOnError() && msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR)) || msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.UNAUTHORIZED)) {
                            dao = getTrackingDAO(executionContext);
                            if (dao != null) {
                                dao.trackFun(executionContext, fun, FunStatus.FAILED, msg.getMessage());
                            }
                            // The flux raises an exception
                            throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());
                        }
                    }
                }

                // Tracking COMPLETED state
                dao = getTrackingDAO(executionContext);
                if (dao != null) {
                    dao.trackFun(executionContext, fun, FunStatus.COMPLETED, null);
                }

            }
        } else {
            throw new Exception("No fun to process");
        }

    }

    /**
     * Retrieves the Flux details given the Flux Name, from its YAML script under SCP_A11
     * or, when that yields no fun, by calling the fun LOA11_SEY
     *
     * @param fluxName The Flux Name to be retrieved
     * @param executionContext The Execution Context with User and App details
     * @return The retrieved {@link Flux}
     * @throws Exception Any exception that can raise during the flux read
     */
    public static Flux loadFluxConfiguration(String fluxName, ExecutionContext executionContext) throws Exception {

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Unknown keys in the YAML script are ignored instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Flux flux = new Flux();
        FluxSetup setup =new FluxSetup();

        // The path sought is, for example, SCP_A11/MYFLUX.yaml for a flux named MYFLUX; a null
        // result skips straight to the service fallback.
        Path loa11FilePath = SourceManager.findFilePath(executionContext.getApp().getLibraries(), Paths.get(SCP_A11, fluxName + ".yaml"));

        if(loa11FilePath != null && Files.exists(loa11FilePath)) {
            Loa11Script loa11Script = mapper.readValue(loa11FilePath.toUri().toURL(), Loa11Script.class);
            flux.setFun(loa11Script.getFun());
            setup = loa11Script.getFluxSetup();
            flux.setSetup(setup);
        }

        // Runs when no script was found or the script listed no fun; setup may then be the
        // script's own FluxSetup rather than the new one.
        if(flux.getFun() == null || flux.getFun().isEmpty()) {
            // Flux Template preparation
            Fun loa11 = Fun.fromString(String.format(LOA11_SEY, fluxName));

            // Flux Retrieval using local service
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new ServiceCaller(ApiVersion.V2).dispatch(loa11, executionContext, stream);
            TelbetixDataTree tree = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTree.class);

            flux.setFun(new ArrayList<>());
            tree.getChildren().forEach(
                    f -> {
                        // Children are added in tree order, which becomes the execution order of
                        // the steps.
                        flux.getFun().add(f.getFun());
                    }
            );

            // The "FLU" option must be a list whose first element is a map of string options; an
            // empty list makes getFirst throw.
            Map<String, String> fluOptions = (Map<String, String>) ((List<?>) tree.getSetup().getOptions().get("FLU")).getFirst();

            // Matching is case-insensitive and a missing key counts as "No": "yes" gives true,
            // while "Y" gives false.
            boolean stopOnError = fluOptions.getOrDefault("StopOnErr", "No").equalsIgnoreCase("Yes");
            boolean stepFun = fluOptions.getOrDefault("StepFun", "No").equalsIgnoreCase("Yes");
            boolean showFlowMessage = fluOptions.getOrDefault("ShowFlowEndMessage", "No").equalsIgnoreCase("Yes");

            setup.setStopOnError(stopOnError);
            flux.setSetup(setup);
        }

        // An existing flux id is kept; only a context without one gets a random UUID, the flux
        // name and the step count.
        if (executionContext.getFluxContext().getFluxId() == null || executionContext.getFluxContext().getFluxId().isEmpty()) {
            FluxContext fluxContext = new FluxContext(UUID.randomUUID().toString(), fluxName, flux.getFun().size());
            executionContext.setFluxContext(fluxContext);
        }

        return flux;
    }

    /**
     * Returns the cached DAO, or probes a new one; a failed probe is not cached, so the next call
     * probes again.
     */
    public static FluxTrackingDAO getTrackingDAO(ExecutionContext executionContext) {
        // For a context with no flux id and no cached DAO, this warning can be logged along with
        // the one below.
        if (!isFlux(executionContext) && trackingDAO == null) {
            LOGGER.warn("Database is not available");
        }
        if (trackingDAO == null) {
            FluxTrackingDAO fluxDao = new FluxTrackingDAO();
            if (fluxDao.probe(executionContext)) {
                trackingDAO = fluxDao;
            } else {
                LOGGER.warn("Database is not available");
            }
        }
        return trackingDAO;
    }

    public static boolean isFlux(ExecutionContext executionContext) {
        FluxContext fluxContext = executionContext.getFluxContext();
        // True only for a non-null, non-empty flux id, as set by loadFluxConfiguration.
        return (fluxContext.getFluxId() != null && !fluxContext.getFluxId().isEmpty());
    }
}
