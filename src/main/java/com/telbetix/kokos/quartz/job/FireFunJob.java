package com.telbetix.kokos.quartz.job;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.thread.FireFunCallable;
import com.telbetix.kokos.util.BatchFireFunUtils;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Quartz job of a scheduled FUN (cron or one-shot): fires the FUN of its job data in its app
 * (env), for its user when it has one, as a batch execution tracked under the job's name.
 */
public class FireFunJob implements Job {

    @Override
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        // The merged map combines job and trigger data, and a trigger value wins on a shared key.
        JobDataMap data = jobContext.getMergedJobDataMap();
        try {
            ExecutionContext context = BatchFireFunUtils.buildExecutionContext(data.getString("usr"), data.getString("env"));
            context.setVersion(data.getString("version"));
            // A stored 0 is treated like a missing key and leaves the user's expiry as built.
            if (data.containsKey("expiresAt") && data.getLong("expiresAt") != 0L) {
                context.getUser().setExpiresAt(data.getLong("expiresAt"));
            }
            context.getBatchContext().setScheduledJobId(jobContext.getJobDetail().getKey().getName());
            // call() runs the FUN on this Quartz worker thread, so the job ends only when the FUN
            // does.
            new FireFunCallable(Fun.fromString(data.getString("fun")), context).call();
        } catch (Exception e) {
            // Any failure, including an unparsable fun string, goes back to Quartz as a
            // JobExecutionException.
            throw new JobExecutionException(e);
        }
    }
}
