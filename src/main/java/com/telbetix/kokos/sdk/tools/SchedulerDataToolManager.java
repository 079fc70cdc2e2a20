/*
 * Schedules and manages batch jobs by sending FUN commands through the ExecutionContext supplied
 * at construction. For each operation, the nested FunFactory fills a FunCatalogue template with
 * the caller's arguments using String.format and parses the text with Fun.fromString. The public
 * method then hands that Fun to context.executeFun, which converts the reply into either a data
 * table or a feedback object.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

@SdkTool(
name = "Scheduler",
description = "Scheduler is used to manage batch jobs. " +
    "It provides methods to initialize the scheduler, schedule and delete cron jobs, " +
    "retrieve job triggers, and manage job data."
)
public class SchedulerDataToolManager extends DataToolManager {

  /**
   * The only state in this class. Every public method forwards its Fun here, so the instance is
   * tied to one execution context.
   */
  private final ExecutionContext context;

  public SchedulerDataToolManager(ExecutionContext context) {
    this.context = context;
  }

  /**
   * Passed to setCron and written into the FUN text through %s, which uses the constant name, for
   * example FIRE_AND_PROCEED.
   */
  public enum MisfireHandlingInstruction {
      DO_NOTHING,
      FIRE_AND_PROCEED,
      IGNORE_MISFIRE;
  }

  /**
   * Every factory method builds the text first and only then parses it, so the order of the format
   * arguments must match the placeholders in the catalogue template.
   */
  protected static class FunFactory {

    protected static Fun listGPEScheduledJobs() {
        String fun = FunCatalogue.LIST_GPE_SCHEDULED_JOBS.getFun();
        // The listing template is used as-is, with no arguments filled in.
        return Fun.fromString(fun);
    }

    protected static Fun scheduleOneShot(Fun fun, int delay) {
        // The nested Fun is embedded as text via its toString form. The delay is written as a
        // plain integer, so a delay of 30 appears as 30 in the command.
        String oneShotFun = String.format(FunCatalogue.SCHEDULE_ONE_SHOT.getFun(), fun, delay);
        return Fun.fromString(oneShotFun);
    }

    protected static Fun setCron(String name, String cron, String env, Fun fun, MisfireHandlingInstruction mis) {
        // Arguments fill the template in the order name, cron, env, fun, misfire instruction. A
        // null String argument is written as the literal text null, not left out.
        String cronFun = String.format(FunCatalogue.SET_CRON.getFun(), name, cron, env, fun, mis);
        return Fun.fromString(cronFun);
    }

    protected static Fun deleteCron(String name, String env) {
        // Only the name and env identify the job to delete, so a job with the same name in a
        // different env is not affected.
        String fun = String.format(FunCatalogue.DELETE_CRON.getFun(), name, env);
        return Fun.fromString(fun);
    }
  }

  @SdkToolMethod(
      description = "Retrieve all registered cron job triggers currently scheduled in the system.",
      returns = "com.telbetix.kokos.sdk.model.data.TelbetixDataTable"
  )
  public TelbetixDataTable listGPEScheduledJobs() throws Exception {
    Fun fun = FunFactory.listGPEScheduledJobs();
    // Reads the reply as a table, one row per scheduled job trigger.
    return this.context.executeFun(fun, TelbetixDataTable.class);
  }

  @SdkToolMethod(
      description = "Schedule a one-shot job that executes the provided FUN after a delay.",
      params = {
          @SdkToolMethod.Param(name = "fun", description = "The FUN to be executed as a one-shot job.", type = "com.telbetix.kokos.sdk.fun.Fun"),
          @SdkToolMethod.Param(name = "delay", description = "Delay before execution (in seconds).", type = "int")
      },
      returns = "com.telbetix.kokos.sdk.model.data.TelbetixFeedback"
  )
  public  TelbetixFeedback scheduleOneShot(Fun fun, int delay) throws Exception {
    Fun oneShotFun = FunFactory.scheduleOneShot(fun, delay);
    // The inner fun is not run here; it is only wrapped in the one-shot scheduling command, and
    // the feedback reports on that command.
    return this.context.executeFun(oneShotFun, TelbetixFeedback.class);
  }

  @SdkToolMethod(
      description = "Create or update a cron job with the provided configuration.",
      params = {
          @SdkToolMethod.Param(name = "name", description = "The name of the cron job. Must not be null or empty."),
          @SdkToolMethod.Param(name = "cron", description = "Cron expression defining the schedule. Must be a valid cron expression."),
          @SdkToolMethod.Param(name = "env", description = "The environment identifier where the cron job is registered. Must not be null or empty."),
          @SdkToolMethod.Param(name = "fun", description = "The FUN to be executed by the cron trigger.", type = "com.telbetix.kokos.sdk.fun.Fun"),
          @SdkToolMethod.Param(name = "mis", description = "Defines what to to if cron has not fired.", type = "com.telbetix.kokos.sdk.tools.SchedulerDataToolManager.MisfireHandlingInstruction")
      },
      returns = "com.telbetix.kokos.sdk.model.data.TelbetixFeedback"
  )
  public TelbetixFeedback setCron(String name, String cron, String env, Fun fun, MisfireHandlingInstruction mis) throws Exception {
    // The same call serves both create and update, because the operation is decided by the
    // SET_CRON template on the receiving side.
    Fun cronFun = FunFactory.setCron(name, cron, env, fun, mis);
    return this.context.executeFun(cronFun, TelbetixFeedback.class);
  }

  @SdkToolMethod(
      description = "Delete a cron job by its name and environment as identifiers.",
      params = {
          @SdkToolMethod.Param(name = "name", description = "The name of the cron job. Must not be null or empty."),
          @SdkToolMethod.Param(name = "env", description = "The env of the cron job. Must not be null or empty.")
      },
      returns = "com.telbetix.kokos.sdk.model.data.TelbetixFeedback"
  )
  public TelbetixFeedback deleteCron(String name, String env) throws Exception{
    Fun fun = FunFactory.deleteCron(name, env);
    return this.context.executeFun(fun, TelbetixFeedback.class);
  }
}
