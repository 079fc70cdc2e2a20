package com.telbetix.kokos.sdk.dao;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Flow;
import com.telbetix.kokos.sdk.model.FlowContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.registry.ProgramRegistryManager;
import com.telbetix.kokos.sdk.util.FluxUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Access Object for tracking FLUX execution progress and state in MongoDB.
 * Provides functionality to track fun executions, restore failed flux states, and probe connectivity.
 */
public class FluxTrackingDAO extends BaseMongoDAO {
    private static final Logger LOGGER = LoggerFactory.getLogger(FluxTrackingDAO.class.getName());
    /**
     * The probe passes the same literal instead of this constant, so both must change together.
     */
    private static final String COLLECTION_NAME = "flux_executions";

    /**
     * Tracks the execution status of a fun within a flux.
     * Updates the MongoDB collection with current execution state, progress, and timing information.
     * 
     * @param executionContext The execution context containing flux information
     * @param fun The fun being tracked
     * @param status The current status of the fun execution
     * @param exceptionMessage Optional exception message for failed executions
     */
    public void trackFun(ExecutionContext executionContext, Fun fun, FunStatus status, String exceptionMessage) {
        FlowContext fluxContext =executionContext.getFlowContext();
        // Nothing is written unless the context is a flux; the try covers only that branch.
        if (FluxUtils.isFlux(executionContext))
            try {
                // Get MongoDB connection and collection
                DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
                // The status is dereferenced here inside the try, so a null status is logged as a
                // tracking failure rather than thrown.
                LOGGER.debug("Tracking fun: " + fluxContext.getFlowName() + " for flux : " + fluxContext.getFlowId() + " with status: " + status.toString());
                MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
                MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

                // Progress is advanced on the shared FlowContext before the write, so a failed
                // write still counts the step in memory.
                if (status == FunStatus.COMPLETED) {
                    //Increment progress
                    fluxContext.setProgress(fluxContext.getProgress()+1);
                }

                // Create document with current execution state
                Document document = new Document()
                        .append("fluxName", fluxContext.getFlowName())
                        .append("status", status.toString())
                        .append("lastStep", fun.toString())
                        .append("lastUpdated", new Date())
                        .append("steps", fluxContext.getProgress())
                        .append("app", executionContext.getUser().getApp())
                        .append("user", executionContext.getUser().getUsername())
                        .append("progress", Math.round(((float) fluxContext.getProgress()/fluxContext.getFunToExecute() *100)));

                // Add error message for failed executions
                if (status == FunStatus.FAILED && exceptionMessage != null) {
                    // The stored progress is a rounded percentage: 3 of 8 funs completed gives
                    // 37.5, rounded to 38. With zero funs to execute the division yields infinity
                    // or NaN before rounding.
                    document.append("error", exceptionMessage);
                }

                // Upsert document based on flux UUID
                collection.updateOne(
                        Filters.eq("fluxId", fluxContext.getFlowId()),
                        new Document("$set", document),
                        new UpdateOptions().upsert(true)
                );
            } catch (Exception e) {
                // Log error but don't prevent flux execution
                LOGGER.warn("Failed to track fun execution in MongoDB: " + e.getMessage(), e);
            }
    }

    /**
     * Checks for running or failed flux executions and attempts to resume them.
     * Only considers executions from the last hour to avoid processing stale data.
     * 
     * @throws Exception if database connection or flux resumption fails
     */
    public static void checkForRunningOrFailedFlux() throws Exception {
        // Connect to MongoDB and get flux executions collection
        DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
        // If initialization failed this is null and the next line throws, which this method passes
        // to its caller.
        MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
        MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

        // Calculate time threshold - only look at records from last hour
        Calendar cal = Calendar.getInstance();
        // Calendar.HOUR added to a date moves time by one hour like HOUR_OF_DAY, giving a window
        // of the last sixty minutes in the local calendar.
        cal.add(Calendar.HOUR, -1);
        Date oneHourAgo = cal.getTime();

        // Query for all records in the last hour, sorted by lastUpdated descending
        FindIterable<Document> result = collection.find(
                Filters.gte("lastUpdated", oneHourAgo))
                .sort(Sorts.descending("lastUpdated"));

        // Group by fluxName and keep only the most recent document for each flux
        Map<String, Document> mostRecentByName = new LinkedHashMap<>();
        // Only the first document seen per flux name is kept; with descending order that is the
        // latest update, so an older failed run of a name whose newest run completed is not
        // resumed.
        for (Document doc : result) {
            String name = doc.getString("fluxName");
            // Since results are sorted by lastUpdated descending,
            // the first occurrence is always the most recent
            if (!mostRecentByName.containsKey(name)) {
                mostRecentByName.put(name, doc);
            }
        }

        // Process only the most recent execution for each flux name
        for (Map.Entry<String, Document> entry : mostRecentByName.entrySet()) {
            Document recentDoc = entry.getValue();
            String status = recentDoc.getString("status");
            
            // Only restart if the most recent execution failed or was running
            if (FunStatus.FAILED.name().equals(status) || FunStatus.RUNNING.name().equals(status)) {
                String fluxName = recentDoc.getString("fluxName");
                // Steps holds the count of completed funs and is reused as the index from which
                // execution resumes.
                int step = recentDoc.getInteger("steps", 0);
                int progress = recentDoc.getInteger("progress", 0);
                String user = recentDoc.getString("user");
                String app = recentDoc.getString("app");
                ExecutionContext context = new ExecutionContext();
                KokosUser kokosUser = new KokosUser();
                kokosUser.setApp(app);
                kokosUser.setUsername(user);
                context.setUser(kokosUser);
                // An app absent from the configuration gives null here and the next line throws,
                // stopping the loop for all remaining fluxes.
                App config = MicroExecutorBaseConfiguration.getInstance().getApps().get(app);
                config.setRegistry(ProgramRegistryManager.loadRegistries(config.getLibraries()));
                context.setApp(config);
                LOGGER.info("Found flux " + fluxName + " in status: "
                        + recentDoc.getString("status") + " with progress: " + progress);
                // Load flux configuration and resume execution from last step
                Flow flux = FluxUtils.loadFluxConfiguration(fluxName, context);
                // A new id is generated, so the resumed run is tracked as a separate document
                // rather than updating the failed one; the count of funs to execute is only the
                // remaining ones.
                FlowContext fluxContext = new FlowContext(UUID.randomUUID().toString(), fluxName, flux.getFun().size() - step, null);
                context.setFlowContext(fluxContext);
                // Without the retry setting the context is built but the flux is not run again.
                if (flux.getSetup().isRetry())
                    FluxUtils.executeFlux(flux, context, step);
            }
            else 
                continue;
        }
    }

    /**
     * Performs a database probe operation to test connectivity and create necessary indexes.
     * Delegates to the parent class implementation using the flux executions collection.
     * 
     * @param context The execution context containing user and app information
     * @return true if the probe operation succeeds, false otherwise
     */
    public boolean probe(ExecutionContext context) {
        // Uses the same collection name as COLLECTION_NAME, written out as a literal.
        return super.probe(context, "flux_executions");
    }

}
