/*
 * Maps a Quartz cron trigger onto an OKCRNJOB entity whose attributes are all strings. The trigger
 * key's name becomes the id, and the job key's name and group become the job name and environment.
 * The job's data map is fetched from the shared scheduler service to read its fun entry, and the
 * fire times are turned into strings.
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.quartz.QuartzSchedulerService;
import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixObj;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.Trigger;

/**
 * Read-only catalog view of a cron trigger of the Quartz scheduler and the FUN its job fires; all
 * attributes are kept as strings.
 */
@TelbetixObj(type = "OKCRNJOB", description = "Cron Job")
public class CronJob extends AbstractEntity {

    /**
     * The trigger key's name is the entity's identifier; it is the only attribute typed as
     * OKCRNJOB.
     */
    @Id
    @TelbetixOav(id = "I/01", type = "OKCRNJOB", description = "Id")
    private String id;

    /**
     * The job name doubles as the entity's description.
     */
    @Description
    @TelbetixOav(id = "I/02", type = "", description = "Job Name")
    private String jobName;

    @TelbetixOav(id = "I/03", type = "", description = "Environment")
    private String env;

    @TelbetixOav(id = "I/04", type = "", description = "Cron")
    private String cron;

    @TelbetixOav(id = "I/05", type = "", description = "Fun")
    private String fun;

    @TelbetixOav(id = "I/06", type = "", description = "Next Fire Time")
    private String nextFireTime;

    @TelbetixOav(id = "I/07", type = "", description = "Previous Fire Time")
    private String previousFireTime;

    /**
     * Builds an entity from a trigger; a trigger that is not a cron trigger (e.g. a one-shot) or
     * null gives null, so listing code can skip it.
     */
    public static CronJob from(Trigger trigger) {
        // The pattern match both tests the type and binds the variable. A null trigger fails
        // instanceof, so it also returns null here.
        if (!(trigger instanceof CronTrigger cronTrigger)) {
            return null;
        }
        CronJob entity = new CronJob();
        entity.id = cronTrigger.getKey().getName();
        entity.jobName = cronTrigger.getJobKey().getName();
        // The job key's group is read as the environment the job belongs to.
        entity.env = cronTrigger.getJobKey().getGroup();
        entity.cron = cronTrigger.getCronExpression();
        // The data map is looked up by job key through the scheduler singleton. When the map is
        // null, fun stays null instead of throwing.
        JobDataMap jobData = QuartzSchedulerService.getInstance().getJobDataMap(cronTrigger.getJobKey());
        entity.fun = jobData != null ? jobData.getString("fun") : null;
        // Quartz returns null as the previous fire time of a trigger that has not fired yet, and
        // null as the next fire time of one that will not fire again.
        entity.nextFireTime = MongoDocumentMapper.asString(cronTrigger.getNextFireTime());
        entity.previousFireTime = MongoDocumentMapper.asString(cronTrigger.getPreviousFireTime());
        return entity;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getJobName() { return jobName; }
    public void setJobName(String jobName) { this.jobName = jobName; }
    public String getEnv() { return env; }
    public void setEnv(String env) { this.env = env; }
    public String getCron() { return cron; }
    public void setCron(String cron) { this.cron = cron; }
    public String getFun() { return fun; }
    public void setFun(String fun) { this.fun = fun; }
    public String getNextFireTime() { return nextFireTime; }
    public void setNextFireTime(String nextFireTime) { this.nextFireTime = nextFireTime; }
    public String getPreviousFireTime() { return previousFireTime; }
    public void setPreviousFireTime(String previousFireTime) { this.previousFireTime = previousFireTime; }
}
