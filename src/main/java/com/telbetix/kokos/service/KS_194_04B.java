/*
 * Exposes scheduling functions for the service framework: listing the cron jobs in group "GPE" as
 * a table, running a function once after a delay, and creating or deleting cron jobs through the
 * QuartzSchedulerService singleton. The methods that take parameters parse the Fun's INPUT with
 * RegexManager.parseKeyValueBetweenBrackets and lower-case the keys, so "DLY" and "dly" reach the
 * same entry. A one-shot run goes to Quartz when batch persistence is enabled and to a one-thread
 * in-memory executor otherwise. Results go back to the caller through the writeDataColumns,
 * writeDataRow and writeMessage methods inherited from KokosService.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.config.KokosConfiguration;
import com.telbetix.kokos.quartz.QuartzSchedulerService;
import com.telbetix.kokos.quartz.model.CronParams;
import com.telbetix.kokos.quartz.model.MisfireHandlingInstruction;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.thread.BatchThreadFactory;
import com.telbetix.kokos.thread.FireFunCallable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.quartz.JobDataMap;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_194_04B")
public class KS_194_04B extends KokosService {
    private static final Logger LOGGER = LoggerFactory.getLogger(KS_194_04B.class);

    @ServiceMethod("LST.GPE")
    @DocsServiceMethod(component = "EXB", function = "LST.GPE", description = "")
    public void getListOfGPECronJob(Fun fun, ExecutionContext context) throws Exception {
        // The columns are declared before any row is written, and the cell names used in each row
        // below must match these column names.
        writeDataColumns(List.of(
                TelbetixDataColumnBuilder.builder().editable(false).name("code").title("Code").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("jobName").title("JobName").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("group").title("Group").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("nextFireTime").title("NextFireTime").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("dly").title("Delay").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("usr").title("User").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("env").title("Environment").build(),
                TelbetixDataColumnBuilder.builder().editable(false).name("entry").title("Entry").build()));

        // Only triggers whose job group is exactly "GPE" are listed; the comparison is
        // case-sensitive.
        List<Trigger> triggers = QuartzSchedulerService.getInstance().getAllCronJobs(jobGroup -> "GPE".equals(jobGroup));
        triggers.forEach(trigger -> {
            // The job data map is fetched for each trigger's job; a missing key becomes an empty
            // string, so every row has a value in every column.
            JobDataMap jobDataMap = QuartzSchedulerService.getInstance().getJobDataMap(trigger.getJobKey());
            String delay = Optional.ofNullable(jobDataMap.getString("dly")).orElse("");
            String user = Optional.ofNullable(jobDataMap.getString("usr")).orElse("");
            String env = Optional.ofNullable(jobDataMap.getString("env")).orElse("");
            String entry = Optional.ofNullable(jobDataMap.getString("entry")).orElse("");
            try {
                // "code" holds the job key name, while "jobName" and "group" come from the trigger
                // key, so a job with several triggers appears once per trigger under the same
                // code.
                writeDataRow(TelbetixDataRowBuilder.builder().cell("code", TelbetixDataCellBuilder.builder()
                                                                           .value(trigger.getJobKey().getName()).build())
                                                          .cell("jobName", TelbetixDataCellBuilder.builder()
                                                                                               .value(trigger.getKey().getName()).build())
                                                          .cell("group", TelbetixDataCellBuilder.builder()
                                                                                             .value(trigger.getKey().getGroup()).build())
                                                          .cell("nextFireTime", TelbetixDataCellBuilder.builder().value(trigger.getNextFireTime().toString()).build())
                                                          .cell("dly", TelbetixDataCellBuilder.builder().value(delay).build())
                                                          .cell("usr", TelbetixDataCellBuilder.builder().value(user).build())
                                                          .cell("env", TelbetixDataCellBuilder.builder().value(env).build())
                                                          .cell("entry", TelbetixDataCellBuilder.builder().value(entry).build()).build());
            } catch (Exception e) {
                LOGGER.error("Error during writeDataRow: ", e);
                // forEach cannot throw checked exceptions, so the failure is wrapped; it stops the
                // remaining rows from being written and propagates to the caller.
                throw new RuntimeException(e);
            }
        });
    }

    @ServiceMethod("ONE.SHT")
    @DocsServiceMethod(component = "FBK", function = "ONE.SHT", input =
            {@DocsServiceParam(param = "FUN"), @DocsServiceParam(param = "DLY", optional = true)}, description = "")
    public void executeProgramAfterDelay(Fun fun, ExecutionContext context) throws Exception {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so input containing
        // both "FUN" and "fun" fails here after lower-casing.
        Map<String, Object> inputParams = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).entrySet().stream()
                .collect(Collectors.toMap(
                        e -> e.getKey().toLowerCase(),
                        Map.Entry::getValue));

        String funToExecute = (String) inputParams.get("fun");
        String dlyStr = (String) inputParams.get("dly");
        // DLY is optional; when it is missing the job runs without delay. A non-numeric value makes parseInt throw here.
        int delay = (dlyStr == null || dlyStr.isEmpty()) ? 0 : Integer.parseInt(dlyStr);
        // The configuration flag picks the scheduler: Quartz when persistence is on, otherwise an
        // in-memory executor whose pending run is lost if the process stops.
        Boolean persistenceMode = KokosConfiguration.getInstance().getBatch().isPersistence();
        if (persistenceMode) {
            // Quartz receives the function string unparsed together with the caller's context and
            // the delay in seconds.
            QuartzSchedulerService.getInstance().scheduleOneShotAfterSeconds(funToExecute, context, delay);
        } else {
            ThreadFactory namedThreadFactory = new BatchThreadFactory();
            ScheduledExecutorService executorService = null;
            try {
                // A new single-thread executor is created for each call, using the batch thread
                // factory.
                executorService = Executors.newSingleThreadScheduledExecutor(namedThreadFactory);
                // With DLY=30, the parsed Fun runs through FireFunCallable with the caller's
                // context thirty seconds from now.
                executorService.schedule(new FireFunCallable(Fun.fromString(funToExecute), context), delay, TimeUnit.SECONDS);
            } finally {
                // shutdown stops new submissions, but by default a ScheduledThreadPoolExecutor
                // still runs delayed tasks already queued, so the scheduled call still fires and
                // then the thread ends.
                executorService.shutdown();
            }
        }

        // The message confirms only that the run was scheduled; it is written before the function
        // executes on either path.
        writeMessage(TelbetixMessageBuilder.builder().message("One time execution scheduled").gravity(TelbetixMessage.TelbetixMessageGravity.INFO).mode(TelbetixMessage.TelbetixMessageMode.TN).build());
    }

    @ServiceMethod("SET.CRN")
    @DocsServiceMethod(component = "FBK", function = "SET.CRN", input =
            {@DocsServiceParam(param = "NAME", optional = false),
            @DocsServiceParam(param = "CRON", optional = false),
            @DocsServiceParam(param = "ENV", optional = false),
            @DocsServiceParam(param = "FUN", optional = false),
            @DocsServiceParam(param = "MIS", optional = true)}, description = "")
    public void setCron(Fun fun, ExecutionContext context) throws Exception {
        // Unknown properties are ignored, so input keys with no matching CronParams property are
        // dropped instead of failing the conversion.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Map<String, Object> inputParams = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).entrySet().stream()
                .collect(Collectors.toMap(
                        e -> e.getKey().toLowerCase(),
                        Map.Entry::getValue));

        // When MIS is missing or empty, the DO_NOTHING misfire instruction is put into the map
        // before conversion, so CronParams always receives a value for it.
        Object mis = inputParams.get("mis");
        if (mis == null || mis.toString().isEmpty()) {
            inputParams.put("mis", MisfireHandlingInstruction.DO_NOTHING);
        }
        // Jackson matches the lower-cased map keys to CronParams properties by name.
        CronParams cronParams = objectMapper.convertValue(inputParams, CronParams.class);
        // Validation runs before scheduling, so parameters rejected here never reach the
        // scheduler.
        cronParams.validate();
        QuartzSchedulerService.getInstance().scheduleCronJob(cronParams);

        writeMessage(TelbetixMessageBuilder.builder().message("CronJob " + cronParams.getName() + " created").gravity(TelbetixMessage.TelbetixMessageGravity.INFO).mode(TelbetixMessage.TelbetixMessageMode.TN).build());
    }

    @ServiceMethod("DEL.CRN")
    @DocsServiceMethod(component = "FBK", function = "DEL.CRN", input =
            {@DocsServiceParam(param = "NAME", optional = false),
            @DocsServiceParam(param = "ENV", optional = false)}, description = "")
    public void deleteCron(Fun fun, ExecutionContext context) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Map<String, Object> inputParams = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).entrySet().stream()
                .collect(Collectors.toMap(
                        e -> e.getKey().toLowerCase(),
                        Map.Entry::getValue));

        // Unlike setCron, this path applies no misfire default and does not call validate; the
        // converted name and environment go straight to deleteCronJob.
        CronParams cronParams = objectMapper.convertValue(inputParams, CronParams.class);
        QuartzSchedulerService.getInstance().deleteCronJob(cronParams);

        // The reported name is the one parsed from the input, echoed back in the confirmation.
        writeMessage(TelbetixMessageBuilder.builder().message("CronJob " + cronParams.getName() + " deleted").gravity(TelbetixMessage.TelbetixMessageGravity.INFO).mode(TelbetixMessage.TelbetixMessageMode.TN).build());
    }
}
