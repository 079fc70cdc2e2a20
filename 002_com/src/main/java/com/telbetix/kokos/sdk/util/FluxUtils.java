/*
 * Runs a flux, an ordered list of fun strings, one step at a time. Each fun is dispatched through
 * a V2 ServiceCaller into an in-memory buffer, and the buffer is parsed into the structure class
 * registered for the fun's component. A step fails on an UNAUTHORIZED message, or on an ERROR
 * message when stopOnError is set. loadFluxConfiguration builds the flux and assigns a flux
 * context when none has an id, so it runs before executeFlux, which logs the flux name from that
 * context. Step status goes through a lazily created, statically shared FluxTrackingDAO.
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
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FluxUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FluxUtils.class);

    private static final String LOA11_SEY = "F(FLU;LOA11_SEY;FLU.ESE) 1(;;%s)";

    private static final String SCP_A11 = "SCP_A11";

    /**
     * Stays null until a probe succeeds, so every tracking call probes again while the database is
     * unavailable.
     */
    private static FluxTrackingDAO trackingDAO;

    /**
     * startingStep is a zero-based index into the fun list. With three funs and startingStep 1,
     * the second and third run. A start at or past the size runs nothing, and a null or empty flux
     * throws "No fun to process".
     */
    public static void executeFlux(Flux flux, ExecutionContext context, int startingStep) throws Exception {
        if (flux != null && flux.getFun() != null && !flux.getFun().isEmpty()) {

            for (int i = startingStep; i < flux.getFun().size(); i++) {
                String f = flux.getFun().get(i);
                Fun fun = Fun.fromString(f);
                LOGGER.info("Executing fun: " + fun + " inside flux " + context.getFluxContext().getFluxName());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The whole response is written into the buffer before it is parsed below.
                new ServiceCaller(ApiVersion.V2).dispatch(fun, context, stream);
                // RUNNING is recorded only after dispatch has returned.
                track(context, fun, FunStatus.RUNNING, null);

                // We reuse the underlying information regarding the management class of the component.
                Class<? extends TelbetixDataStructure> targetClass = TelbetixDataStructureType.getFromCode(fun.getComponent())
                        .getManagementClass();

                // The buffer must deserialize into the management class of the fun's component.
                TelbetixDataStructure response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), targetClass);

                if (response != null && response.getMessages() != null && !response.getMessages().isEmpty()) {
                    for (TelbetixMessage msg : response.getMessages()) {
                        // If we have an error and we are configured to stop on first error
                        if (flux.getSetup() != null && flux.getSetup().isStopOnError() && msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR)
                                        // OR if we have detected unauthorization
                                        || msg.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.UNAUTHORIZED)) {
                            // The first matching message is recorded as FAILED. The exception then
                            // ends the loop, so later funs never run and this fun is never marked
                            // COMPLETED.
                            track(context, fun, FunStatus.FAILED, msg.getMessage());
                            throw new Exception("Failed to execute fun: " + fun + " -> " + msg.getMessage());
                        }
                    }
                }
                // Reached even when the response held non-fatal messages.
                track(context, fun, FunStatus.COMPLETED, null);
            }
        } else {
            throw new Exception("No fun to process");
        }
    }

    public static Flux loadFluxConfiguration(String fluxName, ExecutionContext context) throws Exception {
        // YAML mapper that ignores unknown properties.
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Flux flux = new Flux();
        FluxSetup setup = new FluxSetup();

        // FIRST WE SEARCH FOR LOA11 yaml
        Path loa11FilePath = SourceManager.findFilePath(context.getApp().getLibraries(), Paths.get(SCP_A11, fluxName + ".yaml"));
        // The file is used only when the libraries lookup found a path and that file exists.
        if (loa11FilePath != null && Files.exists(loa11FilePath)) {
            Loa11Script loa11Script = mapper.readValue(loa11FilePath.toUri().toURL(), Loa11Script.class);
            flux.setFun(loa11Script.getFun());
            // The script's own setup replaces the default FluxSetup.
            setup = loa11Script.getFluxSetup();
            flux.setSetup(setup);
        }

        // IF NOT FOUND WE TRY TO RETRIEVE THE LOA11 CMP
        if (flux.getFun() == null || flux.getFun().isEmpty()) {
            // The flux name fills the %s slot of LOA11_SEY.
            Fun loa11 = Fun.fromString(String.format(LOA11_SEY, fluxName));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new ServiceCaller(ApiVersion.V2).dispatch(loa11, context, stream);

            TelbetixDataTree tree = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTree.class);
            flux.setFun(new ArrayList<>());
            // Each child adds its fun string, keeping the tree's order.
            tree.getChildren().forEach(f -> flux.getFun().add(f.getFun()));

            // Reads the first options map stored under the "FLU" key of the tree setup.
            Map<String, String> setupOptions = tree.getSetup().getOptions().get("FLU").getFirst();

            // A missing StopOnErr counts as "No". The comparison ignores case, so "yes" also
            // enables stopping.
            boolean stopOnError = setupOptions.getOrDefault("StopOnErr", "No").equalsIgnoreCase("Yes");
            setupOptions.getOrDefault("ShowFlowEndMessage", "No").equalsIgnoreCase("Yes");
            setupOptions.getOrDefault("StepFun", "No").equalsIgnoreCase("Yes");

            // Only stopOnError is set on this setup.
            setup.setStopOnError(stopOnError);
            flux.setSetup(setup);
        }

        // An existing flux id is kept, so a flux that is already tracked keeps its context. A new
        // context gets a random UUID and the number of funs.
        if (context.getFluxContext().getFluxId() == null || context.getFluxContext().getFluxId().isEmpty()) {
            FluxContext fluxContext = new FluxContext(UUID.randomUUID().toString(), fluxName, flux.getFun().size());
            context.setFluxContext(fluxContext);
        }

        return flux;
    }

    /**
     * Outside a flux with no DAO yet, this warns, then probes. If the probe also fails, it warns a
     * second time.
     */
    public static FluxTrackingDAO getTrackingDAO(ExecutionContext executionContext) {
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

    /**
     * With no DAO, tracking is skipped and the flux still runs.
     */
    private static void track(ExecutionContext context, Fun fun, FunStatus status, String message) throws Exception {
        FluxTrackingDAO dao = getTrackingDAO(context);
        if (dao != null) {
            dao.trackFun(context, fun, status, message);
        }
    }

    /**
     * Needs a non-null flux context. It returns true only for a non-empty flux id.
     */
    public static boolean isFlux(ExecutionContext context) {
        FluxContext fluxContext = context.getFluxContext();
        return fluxContext.getFluxId() != null && !fluxContext.getFluxId().isEmpty();
    }

}
