package com.telbetix.kokos.sdk.util.batch;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.dao.BatchTrackingDAO;
import com.telbetix.kokos.sdk.dao.FallbackTrackingDAO;
import com.telbetix.kokos.sdk.dao.TrackingDAO;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the tracking DAO choice for the whole process; once set it is reused for every later
 * context.
 */
public class BatchUtils {

    private static TrackingDAO trackingDAO;
    private static FallbackTrackingDAO fallbackTrackingDAO = new FallbackTrackingDAO();

    /**
     * Gets the tracking DAO instance
     * If job is not batch and no DAO has been resolved yet, returns the fallback DAO
     * Otherwise, tries to find an active Mongo dao once, falling back to the fallback dao
     *
     * @param executionContext
     * @return
     */
    public static TrackingDAO getTrackingDAO(ExecutionContext executionContext) {
        // Non-batch calls never probe Mongo and never fix the cached DAO, so a later batch call
        // still gets to probe.
        if (!isBatch(executionContext) && trackingDAO == null) {
            return fallbackTrackingDAO;
        }
        if (trackingDAO == null) {
            BatchTrackingDAO mongoDao = new BatchTrackingDAO();
            // The probe runs at most once after it succeeds in setting the field; a failed probe
            // caches the fallback for good.
            trackingDAO = mongoDao.probe(executionContext) ? mongoDao : fallbackTrackingDAO;
        }
        return trackingDAO;
    }

    /**
     * It checks whether the specified executing context belongs to a batch job or not
     * It does it by checking the batch BatchJobId (will be not empty)
     *
     * @param context
     * @return
     */
    public static boolean isBatch(ExecutionContext context) {
        // Assumes context and its batch context are non-null; an empty job id counts as not batch.
        BatchContext batchContext = context.getBatchContext();
        return batchContext.getBatchJobId() != null && !batchContext.getBatchJobId().isEmpty();
    }

    /**
     * Executes a program (with given params) after a delay
     * This is achieved dispatching an additional execute-program-after-delay fun
     *
     * @param programName
     * @param programParams
     * @param context
     * @param delay
     * @throws Exception
     */
    public static void executeProgramAfterDelay(String programName, LinkedHashMap<String, String> programParams, ExecutionContext context, int delay) throws Exception {
        // An AtomicReference is used only so the lambda can append to it; entries come in map
        // insertion order.
        AtomicReference<String> paramsString = new AtomicReference<>("");
        programParams.forEach((paramName, paramValue) -> {
            // Each parameter becomes "NAME(value) " with a trailing space, e.g. {A=1, B=2} gives
            // "A(1) B(2) ".
            paramsString.set(paramsString.get() + paramName + "(" + paramValue + ") ");
        });
        String funToFire = String.format(FunCatalogue.EXECUTE_PROGRAM_FUN.getFun(), programName, paramsString.get());

        // The program fun is nested inside the delayed fun, so its text must survive the second
        // format unchanged.
        String fun = String.format(FunCatalogue.EXECUTE_PROGRAM_AFTER_DELAY_FUN.getFun(), funToFire, delay);

        ServiceCaller serviceCaller = new ServiceCaller();
        // The response is written to a throwaway stream and discarded.
        serviceCaller.dispatch(Fun.fromString(fun), context, new ByteArrayOutputStream(), false);
    }
}
