/*
 * Exposes Quartz scheduler operations as SDK tool methods. Every method fetches the
 * QuartzSchedulerService singleton and hands its arguments over unchanged, so this class keeps no
 * state of its own. init sets the scheduler up from Properties. The other methods schedule cron
 * jobs or one-shot delayed jobs, look up and list triggers, delete cron jobs either by CronParams
 * or by name and group, and read a job's JobDataMap.
 */
package com.telbetix.kokos.tools;

import com.telbetix.kokos.quartz.QuartzSchedulerService;
import com.telbetix.kokos.quartz.model.CronParams;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Unlike the flow tool, these are instance methods and the class extends nothing. Since an
 * instance has no fields, any instance behaves the same.
 */
@SdkTool(name = "Scheduler",
         description = "Scheduler is used to manage batch jobs. It provides methods to initialize the scheduler, schedule and delete cron jobs, retrieve job triggers, and manage job data.")
public class SchedulerDataToolManager {

    @SdkToolMethod(
            description = "Initialize the Quartz scheduler with the given properties if not already initialized. Throws an exception if properties are invalid or missing required settings.",
            params = @SdkToolMethod.Param(name = "properties",
                                          description = "The configuration properties for Quartz.",
                                          type = "java.util.Properties"))
    public void init(Properties properties) {
        // The singleton is fetched on each call rather than stored in a field, so all instances of
        // this class act on one shared scheduler service.
        QuartzSchedulerService scheduler = QuartzSchedulerService.getInstance();
        scheduler.initScheduler(properties);
    }

    @SdkToolMethod(
            description = "Schedule a new cron job with the specified parameters. The job will be triggered according to the provided cron expression. Throws SchedulerException if scheduling fails or parameters are invalid.",
            params = @SdkToolMethod.Param(
                    name = "cronParams",
                    description = "Defines the cron job; must include job name, group, cron expression, and target function.",
                    type = "com.telbetix.kokos.quartz.model.CronParams"))
    public void scheduleCronJob(CronParams cronParams) throws SchedulerException {
        QuartzSchedulerService scheduler = QuartzSchedulerService.getInstance();
        // Any SchedulerException from the service propagates to the caller unchanged.
        scheduler.scheduleCronJob(cronParams);
    }

    @SdkToolMethod(
            description = "Delete a cron job using the provided parameters. Throws SchedulerException if the job is not found.",
            params = @SdkToolMethod.Param(
                    name = "cronParams",
                    description = "Identifies the cron job to delete. Must match a scheduled job.",
                    type = "com.telbetix.kokos.quartz.model.CronParams"))
    public void deleteCronJob(CronParams cronParams) throws SchedulerException {
        QuartzSchedulerService scheduler = QuartzSchedulerService.getInstance();
        // This overload identifies the job through CronParams, while the next one identifies it by
        // name and group directly.
        scheduler.deleteCronJob(cronParams);
    }

    @SdkToolMethod(
            description = "Delete a cron job by its name and group. Throws SchedulerException if no job matches the given name and group.",
            params = {@SdkToolMethod.Param(name = "name",
                                           description = "The name of the cron job. Must not be null or empty."),
                    @SdkToolMethod.Param(name = "group",
                                         description = "The group of the cron job. Must not be null or empty.")})
    public void deleteCronJob(String name, String group) throws SchedulerException {
        QuartzSchedulerService scheduler = QuartzSchedulerService.getInstance();
        // Name and group pass through without checks here, so null or empty values reach the
        // service as given.
        scheduler.deleteCronJob(name, group);
    }

    @SdkToolMethod(
            description = "Schedule a one-shot job to execute a function after a specified number of seconds. Throws Exception if the scheduler is not initialized or parameters are invalid.",
            params = {
                    @SdkToolMethod.Param(name = "fun",
                                         description = "The FUN that the job executes."),
                    @SdkToolMethod.Param(
                            name = "executionContext",
                            description = "The execution context for the function. Must not be null.",
                            type = "com.telbetix.kokos.sdk.model.ExecutionContext"),
                    @SdkToolMethod.Param(
                            name = "seconds",
                            description = "Delay in seconds before execution. Must be zero or positive.")})
    public void scheduleOneShotAfterSeconds(String fun, ExecutionContext executionContext,
            Integer seconds) throws Exception {
        QuartzSchedulerService scheduler = QuartzSchedulerService.getInstance();
        // No checks happen here: the fun name, the context and the boxed seconds, which may be
        // null, go to the service exactly as received.
        scheduler.scheduleOneShotAfterSeconds(fun, executionContext, seconds);
    }

    @SdkToolMethod(
            description = "Retrieve a cron job trigger by its identifier. Returns the corresponding Trigger if found, or throws SchedulerException if not found.",
            params = @SdkToolMethod.Param(
                    name = "triggerId",
                    description = "Unique identifier of the cron trigger. Must match an existing trigger."),
            returns = "org.quartz.Trigger")
    public Trigger getCronJobById(String triggerId) throws SchedulerException {
        QuartzSchedulerService scheduler = QuartzSchedulerService.getInstance();
        // The trigger id string goes through unparsed; the service alone decides how it maps to a
        // trigger.
        return scheduler.getCronJobById(triggerId);
    }

    @SdkToolMethod(
            description = "Retrieve all registered cron job triggers currently scheduled in the system.",
            returns = "java.util.List<org.quartz.Trigger>")
    public List<Trigger> getAllCronJobs() throws SchedulerException {
        QuartzSchedulerService scheduler = QuartzSchedulerService.getInstance();
        // This overload applies no filter, in contrast to the predicate overload below.
        return scheduler.getAllCronJobs();
    }

    @SdkToolMethod(
            description = "Retrieve all registered cron job triggers whose job names match the provided predicate.",
            params = @SdkToolMethod.Param(
                    name = "filterOnName",
                    description = "A predicate applied to filter triggers by their job name.",
                    type = "java.util.function.Predicate<java.lang.String>"),
            returns = "java.util.List<org.quartz.Trigger>")
    public List<Trigger> getAllCronJobs(Predicate<String> filterOnName) throws SchedulerException {
        QuartzSchedulerService scheduler = QuartzSchedulerService.getInstance();
        // The predicate is forwarded without being applied here, so the service decides which job
        // names it is tested against.
        return scheduler.getAllCronJobs(filterOnName);
    }

    @SdkToolMethod(
            description = "Retrieve the job data map associated with a specific job key. The map contains job parameters and metadata.",
            params = @SdkToolMethod.Param(name = "jobKey",
                                          description = "Key identifying the job. Must not be null.",
                                          type = "org.quartz.JobKey"),
            returns = "org.quartz.JobDataMap")
    public JobDataMap getJobDataMap(JobKey jobKey) {
        QuartzSchedulerService scheduler = QuartzSchedulerService.getInstance();
        // Unlike the lookup methods above, this method declares no checked SchedulerException, so
        // failures from the service can only surface as unchecked exceptions.
        return scheduler.getJobDataMap(jobKey);
    }

}
