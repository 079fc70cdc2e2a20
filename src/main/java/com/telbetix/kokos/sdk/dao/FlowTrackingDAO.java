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
import com.telbetix.kokos.sdk.util.FlowUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one document per flow execution in the flow_executions collection, keyed by flowId, and
 * restarts recent flows whose last recorded status is FAILED or RUNNING.
 */
public class FlowTrackingDAO extends BaseMongoDAO {
	private static final Logger LOGGER = LoggerFactory.getLogger(FlowTrackingDAO.class.getName());
	private static final String COLLECTION_NAME = "flow_executions";

	/**
	 * Tracks the execution of a function within a flow
	 *
	 * @param context   Current flow execution context
	 * @param fun       Function being executed
	 * @param status    Current status of the function
	 * @param exception Error message if the function failed
	 */

	public void trackFun(ExecutionContext context, String fun, FunStatus status, String exception) {
		FlowContext flowContext = context.getFlowContext();
		if (FlowUtils.isFlow(context)) {

			try {
				DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
				LOGGER.debug("Tracking fun: " + fun + " for flow : " + flowContext.getFlowName() + " with status: " + status.toString());
				MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());

				MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

				// A step counts as done once it has completed
				if (status == FunStatus.COMPLETED) {
					// The progress counter in the context is changed here, before the write, so it
					// advances even when the update below throws. Repeated COMPLETED
					// calls for the same step count it more than once.
					flowContext.setProgress(flowContext.getProgress() + 1);
				}

				// $set replaces only these fields, so an "error" written by an earlier failure
				// stays on the document after later successful steps.
				Document update = new Document()
					.append("flowName", flowContext.getFlowName())
					.append("status", status.toString())
					.append("lastStep", fun)
					.append("lastUpdated", new Date())
					.append("fun", flowContext.getFun())
					.append("steps", flowContext.getProgress())
					.append("app", context.getUser().getApp())
					.append("user", context.getUser().getUsername())
					.append("progress", Math.round(((float)flowContext.getProgress() / flowContext.getFunToExecute()) * 100));

				if (status == FunStatus.FAILED && exception != null) {
					update.append("error", exception);
				}

				// Use upsert to create a new document if the flow execution doesn't exist
				collection.updateOne(
						Filters.eq("flowId", flowContext.getFlowId()),
						new Document("$set", update),
						new UpdateOptions().upsert(true)
				);
			} catch (Exception e) {
				// Tracking is best effort. Every failure, including a missing user or a null
				// status, is logged and swallowed so that the flow itself keeps running.
				LOGGER.warn("Failed to track fun execution in MongoDB: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs over flows touched in the last hour. Failures are not caught here, so one flow that
	 * cannot be loaded stops the scan of the remaining flows.
	 */
	public static void checkForRunningOrFailedFlow() throws Exception {
		DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
		MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());

		MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

		// Calculate the timestamp for one hour ago
		Calendar cal = Calendar.getInstance();
		// The window is measured against this JVM's clock, while lastUpdated was written by
		// whichever process tracked the step.
		cal.add(Calendar.HOUR, -1);
		Date oneHourAgo = cal.getTime();

		// Find all documents updated in the last hour, newest first
		FindIterable<Document> result = collection.find(
						Filters.gte("lastUpdated", oneHourAgo)
				).sort(Sorts.descending("lastUpdated"));

		// Map to store the most recent task for each name
		Map<String, Document> mostRecentByName = new LinkedHashMap<>();

		// Process all documents to find the most recent one for each task name
		for (Document doc : result) {
			String name = doc.getString("flowName");
			// The results come sorted newest first, so the first document seen for each flowName
			// is its latest execution. Older executions of the same flow are ignored even if they
			// failed.
			if (!mostRecentByName.containsKey(name)) {
				mostRecentByName.put(name, doc);
			}
		}

		for (Map.Entry<String, Document> entry : mostRecentByName.entrySet()) {
			Document recentDoc = entry.getValue();
			String recentStatus = recentDoc.getString("status");

			if (FunStatus.FAILED.name().equals(recentStatus) || FunStatus.RUNNING.name().equals(recentStatus)) {
				String flowName = recentDoc.getString("flowName");
				String fun = recentDoc.getString("fun");
				// If a field is missing, the defaults of 0 restart from the first step.
				int step = recentDoc.getInteger("steps", 0);
				int progress = recentDoc.getInteger("progress", 0);
				String user = recentDoc.getString("user");
				String appId = recentDoc.getString("app");

				ExecutionContext context = new ExecutionContext();
				KokosUser kokosUser = new KokosUser();
				kokosUser.setApp(appId);
				kokosUser.setUsername(user);
				context.setUser(kokosUser);

				// Set app before use it; a stored app id that is no longer configured is skipped.
				App app = MicroExecutorBaseConfiguration.getInstance().getApps().get(appId);
				if (app == null) {
					LOGGER.warn("Skipping flow " + flowName + ": app " + appId + " is not configured");
					continue;
				}
				// Registries are loaded before the flow configuration is read.
				app.setRegistry(ProgramRegistryManager.loadRegistries(app.getLibraries()));
				context.setApp(app);

				LOGGER.info("Found flow " + flowName + " in status: " + recentDoc.getString("status") + " with progress: " + progress);
				Flow flow;
				Fun flowFun = Fun.fromString(fun);

				if (flowFun.getService().equalsIgnoreCase(FlowUtils.FLOW_SERVICE_NAME)) {
					flow = FlowUtils.loadFlowConfigurationFromYaml(flowName, flowFun, context);
				} else {
					flow = FlowUtils.loadFlowConfigurationFromLegacyScript(flowFun, context);
				}

				// only the functions not yet executed remain to be run
				FlowContext flowContext = new FlowContext(UUID.randomUUID().toString(), flowName, flow.getFun().size() - step, fun);
				context.setFlowContext(flowContext);
				// Only flows whose setup enables retry are executed again. Other flows are just
				// logged.
				if (flow.getSetup().isRetry()) {
					FlowUtils.executeFlow(flow, context, step);
				}
			}
		}
	}

	public boolean probe(ExecutionContext ctx) {
		return probe(ctx, COLLECTION_NAME);
	}

}
