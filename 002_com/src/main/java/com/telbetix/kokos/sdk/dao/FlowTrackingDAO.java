/*
 * Tracks flow executions in the flow_executions collection, one document per flow id, and runs
 * again recent flows that stopped in RUNNING or FAILED. For executions FlowUtils treats as flows,
 * trackFun upserts the current step, status, user, app and a percentage of completed steps,
 * logging and swallowing errors. checkForRunningOrFailedFlow reads what trackFun wrote in the last
 * hour and takes the newest document per flow name. It rebuilds an ExecutionContext from that
 * document's app and user, loads the flow, and executes it from the stored step count when the
 * flow's setup allows retry. Unlike trackFun, it lets exceptions propagate.
 */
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

public class FlowTrackingDAO extends BaseMongoDAO {

  private static final Logger LOGGER = LoggerFactory.getLogger(FlowTrackingDAO.class.getName());
  private static final String COLLECTION_NAME = "flow_executions";

  public void trackFun(
      ExecutionContext executionContext, Fun fun, FunStatus status, String exception) {
    FlowContext flowContext = executionContext.getFlowContext();
    if (FlowUtils.isFlow(executionContext)) {
      try {
        DocumentDatabaseDataSource ds =
            MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();

        LOGGER.debug(
            "Tracking fun: "
                + flowContext.getFlowName()
                + " for flow : "
                + flowContext.getFlowId()
                + " with status: "
                + status.toString());

        MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
        MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

        // Each COMPLETED call counts one more finished step in the context, and that count is
        // stored as steps and later used as the resume point.
        if (status == FunStatus.COMPLETED) {
          flowContext.setProgress(flowContext.getProgress() + 1);
        }

        // progress is the rounded share of finished steps, e.g. 3 of 4 gives 75. When
        // getFunToExecute is zero, the float division yields Infinity or NaN, which Math.round
        // turns into Integer.MAX_VALUE or 0.
        Document update =
            new Document()
                .append("flowName", flowContext.getFlowName())
                .append("status", status.toString())
                .append("lastStep", fun.toString())
                .append("lastUpdated", new Date())
                .append("fun", flowContext.getFun())
                .append("steps", flowContext.getProgress())
                .append("app", executionContext.getUser().getApp())
                .append("user", executionContext.getUser().getUsername())
                .append(
                    "progress",
                    Math.round(((float) flowContext.getProgress() / flowContext.getFunToExecute() * 100)));

        // Unlike the batch tracker, this stores the given message string rather than a stack
        // trace, and only for FAILED.
        if (status == FunStatus.FAILED && exception != null) {
          update.append("error", exception);
        }

        collection.updateOne(
            Filters.eq("flowId", flowContext.getFlowId()),
            new Document("$set", update),
            new UpdateOptions().upsert(true));
      } catch (Exception e) {
        LOGGER.warn("Failed to track fun execution in MongoDB: " + e.getMessage(), e);
      }
    }
  }

  public static void checkForRunningOrFailedFlow() throws Exception {

    DocumentDatabaseDataSource ds =
        MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
    MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
    MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

    // Because of this one-hour window, flows not updated within the last hour are never picked up.
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.HOUR, -1);
    Date oneHourAgo = cal.getTime();

    FindIterable<Document> result =
        collection.find(Filters.gte("lastUpdated", oneHourAgo)).sort(Sorts.descending("lastUpdated"));

    Map<String, Document> mostRecentByName = new LinkedHashMap<>();

    // Results are sorted newest first, so the first document per flow name is the most recent
    for (Document doc : result) {
      String name = doc.getString("flowName");
      if (!mostRecentByName.containsKey(name)) {
        mostRecentByName.put(name, doc);
      }
    }

    for (Map.Entry<String, Document> entry : mostRecentByName.entrySet()) {
      Document recentDoc = entry.getValue();

      String recentStatus = recentDoc.getString("status");
      if (FunStatus.FAILED.name().equals(recentStatus)
          || FunStatus.RUNNING.name().equals(recentStatus)) {
        String flowName = recentDoc.getString("flowName");
        String fun = recentDoc.getString("fun");
        // Missing steps or progress fields default to 0, so such a flow is executed from step 0.
        int step = recentDoc.getInteger("steps", 0);
        int progress = recentDoc.getInteger("progress", 0);
        String user = recentDoc.getString("user");
        String appId = recentDoc.getString("app");

        ExecutionContext context = new ExecutionContext();

        KokosUser kokosUser = new KokosUser();
        kokosUser.setApp(appId);
        kokosUser.setUsername(user);
        context.setUser(kokosUser);

        // A stored app id that is no longer configured is skipped.
        App app = MicroExecutorBaseConfiguration.getInstance().getApps().get(appId);
        if (app == null) {
          LOGGER.warn("Skipping flow " + flowName + ": app " + appId + " is not configured");
          continue;
        }
        app.setRegistry(ProgramRegistryManager.loadRegistries(app.getLibraries()));
        context.setApp(app);

        LOGGER.info(
            "Found flow "
                + flowName
                + " in status: "
                + recentDoc.getString("status")
                + " with progress: "
                + progress);

        Fun flowFun = Fun.fromString(fun);
        Flow flow;
        // The stored fun string selects the loader: a service equal to KS_194_01, ignoring case,
        // reads the YAML configuration by flow name, and any other service uses the legacy script
        // loader.
        if (flowFun.getService().equalsIgnoreCase("KS_194_01")) {
          flow = FlowUtils.loadFlowConfigurationFromYaml(flowName, flowFun, context);
        } else {
          flow = FlowUtils.loadFlowConfigurationFromLegacyScript(flowFun, context);
        }

        // A fresh random id makes the new run track into a new document rather than the old one.
        // The count passed is the number of steps left, e.g. 5 steps with 2 done gives 3.
        FlowContext flowContext =
            new FlowContext(
                UUID.randomUUID().toString(),
                flowName,
                flow.getFun().size() - step,
                fun);
        context.setFlowContext(flowContext);

        // Flows whose setup does not allow retry are loaded but not executed.
        if (flow.getSetup().isRetry()) {
          FlowUtils.executeFlow(flow, context, step);
        }
      }
    }
  }

  /**
   * Same probe as the batch tracker, but against flow_executions.
   */
  public boolean probe(ExecutionContext context) {
    return probe(context, COLLECTION_NAME);
  }
}
