/*
 * Holds one Quartz Scheduler in a static field and uses it to schedule, list and delete jobs that
 * run FireFunJob. initScheduler must run first, through BatchManager.initBatch, because the other
 * methods use the scheduler without a null check. A cron job and its trigger live in a group named
 * after their env, while one-shot delayed jobs go into group GPE. getAllCronJobs relies on job and
 * trigger groups sharing names.
 */
package com.telbetix.kokos.quartz;

import com.telbetix.kokos.quartz.builder.FireFunCronScheduleBuilder;
import com.telbetix.kokos.quartz.job.FireFunJob;
import com.telbetix.kokos.quartz.model.CronParams;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.util.BatchFireFunUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.quartz.CronTrigger;
import org.quartz.DateBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzSchedulerService {

  private static final Logger LOGGER = LoggerFactory.getLogger(QuartzSchedulerService.class);
  private static QuartzSchedulerService quartzSchedulerService;

  private static Scheduler scheduler;

  private QuartzSchedulerService() {
  }

  /**
   * Lazily creates the instance on first call; the scheduler itself is static, so it is shared
   * regardless of instance.
   */
  public static QuartzSchedulerService getInstance() {
    if (quartzSchedulerService == null) {
      quartzSchedulerService = new QuartzSchedulerService();
    }

    return quartzSchedulerService;
  }

  /**
   * Only the first successful call builds and starts the scheduler; later calls return at once and
   * ignore their properties. A failure is rethrown unchecked, and if it happens before
   * getScheduler returns, the field stays null so a later call tries again.
   */
  public synchronized void initScheduler(Properties properties) {
    if (scheduler == null) {
      try {
        LOGGER.info("Init scheduler");
        StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
        schedulerFactory.initialize(properties);
        scheduler = schedulerFactory.getScheduler();
        scheduler.start();
      } catch (Exception e) {
        throw new RuntimeException("Exception when initializing scheduler", e);
      }
    }
  }

  /**
   * Keys the job by name and env and stores fun and env for FireFunJob. Map.of rejects null
   * values, so both must be set, and Quartz refuses a second job with the same key.
   */
  public void scheduleCronJob(CronParams cronParams) throws SchedulerException {
    JobDetail job = JobBuilder.newJob(FireFunJob.class)
        .withIdentity(cronParams.getName(), cronParams.getEnv())
        .setJobData(new JobDataMap(Map.of(
            "fun", cronParams.getFun(),
            "env", cronParams.getEnv()
        )))
        .build();

    // Joins job name and cron, so nightly with 0 0 2 * * ? gives the trigger name nightly_0 0 2 *
    // * ?.
    String triggerName = cronParams.getName() + "_" + cronParams.getCron();

    CronTrigger trigger = TriggerBuilder.newTrigger()
        .withIdentity(triggerName, cronParams.getEnv())
        .withSchedule(FireFunCronScheduleBuilder.cronSchedule(cronParams.getCron())
            .withMisfireHandlingInstruction(cronParams.getMis())
            .build())
        .build();
    scheduler.scheduleJob(job, trigger);
  }

  /**
   * Throws if no trigger has this job name and the env as its group, then deletes the job; Quartz
   * removes the job's triggers with it.
   */
  public void deleteCronJob(CronParams cronParams) throws SchedulerException {
    getAllCronJobs().stream()
        .filter(cronJob -> cronJob.getJobKey().getName().equals(cronParams.getName())
            && cronJob.getKey().getGroup().equals(cronParams.getEnv()))
        .findFirst()
        .orElseThrow(() -> new RuntimeException("CronJob " + cronParams.getName() + " in group " + cronParams.getEnv() + " not found"));

    deleteCronJob(cronParams.getName(), cronParams.getEnv());
  }

  public void deleteCronJob(String name, String group) throws SchedulerException {
    scheduler.deleteJob(new JobKey(name, group));
  }

  /**
   * Each call adds a separate job in group GPE, named with the fun name, a + and a random UUID.
   * The data map carries fun, env, usr, the delay as a string, version, and expiresAt (0 when the
   * user has none); entry is added only when the fun has one.
   */
  public void scheduleOneShotAfterSeconds(String fun, ExecutionContext executionContext, Integer seconds) throws Exception {

    // Extract fun and entry
    String funName = BatchFireFunUtils.getFunName(fun);
    String entryFun = BatchFireFunUtils.getFunEntry(fun);

    Map<String, Object> jobDataMap = new HashMap<String, Object>();

    jobDataMap.put("fun", fun);
    jobDataMap.put("env", executionContext.getUser().getApp());
    jobDataMap.put("usr", executionContext.getUser().getUsername());
    jobDataMap.put("dly", seconds.toString());
    jobDataMap.put("version", executionContext.getVersion());
    jobDataMap.put("expiresAt", executionContext.getUser().getExpiresAt() != null ? executionContext.getUser().getExpiresAt().longValue() : 0L);

    if (Optional.ofNullable(entryFun).isPresent()) {
      jobDataMap.put("entry", entryFun);
    }

    JobDetail jobDetail = JobBuilder.newJob(FireFunJob.class)
        .withIdentity(funName + "+" + UUID.randomUUID(), "GPE")
        .withDescription(funName) // Set the fun name as description
        .usingJobData(new JobDataMap(jobDataMap))
        .build();

    // Shares the job's name and group; a missed start makes it fire as soon as Quartz detects the
    // misfire.
    Trigger trigger = TriggerBuilder.newTrigger()
        .withIdentity(jobDetail.getKey().getName(), "GPE")
        .startAt(DateBuilder.futureDate(seconds, DateBuilder.IntervalUnit.SECOND))
        .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionFireNow())
        .build();

    // Schedule the job
    scheduler.scheduleJob(jobDetail, trigger);
  }


  /**
   * Walks trigger groups in the order the scheduler lists them and returns the first trigger with
   * this name, or null if none matches.
   */
  public Trigger getCronJobById(String triggerId) throws SchedulerException {
    for (String groupName : scheduler.getTriggerGroupNames()) {
      Set<TriggerKey> triggerKeys = scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(groupName));

      for (TriggerKey triggerKey : triggerKeys) {
        if (triggerKey.getName().equals(triggerId)) {
          return scheduler.getTrigger(triggerKey);
        }
      }
    }

    return null;
  }

  public List<Trigger> getAllCronJobs() throws SchedulerException {
    return getAllCronJobs(name -> true);
  }

  /**
   * The predicate filters job group names, and each kept name is then read as a trigger group. The
   * result holds every trigger in those groups, one-shot GPE triggers included. A group whose keys
   * fail to load is dropped, while a trigger that fails to load stays in the list as null.
   */
  public List<Trigger> getAllCronJobs(Predicate<String> filterOnName) throws SchedulerException {

    return scheduler.getJobGroupNames().stream()
        .filter(filterOnName)
        .map(g -> {
              try {
                return scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(g)).stream()
                    .map(t -> {
                      try {
                        return scheduler.getTrigger(t);
                      } catch (SchedulerException e) {
                        LOGGER.error("Error getting trigger {}", t, e);
                        return null;
                      }
                    })
                    .toList();
              } catch (SchedulerException e) {
                LOGGER.error("Error getting triggers for group {}", g, e);
                return null;
              }
            }
        )
        .filter(Objects::nonNull)
        .flatMap(Collection::stream)
        .toList();
  }

  /**
   * Returns null when no job has this key; lookup errors are rethrown unchecked.
   */
  public JobDataMap getJobDataMap(JobKey jobKey) {
    JobDetail jobDetail;
    try {
      jobDetail = scheduler.getJobDetail(jobKey);
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }

    if (jobDetail != null) {
      return jobDetail.getJobDataMap();
    } else {
      return null;
    }
  }


}
