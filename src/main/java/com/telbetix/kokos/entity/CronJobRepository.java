/*
 * Exposes Quartz cron triggers as OKCRNJOB entities by reading them through the shared
 * QuartzSchedulerService instance and converting each with CronJob.from. Listing, lookup by id and
 * deletion are supported, while create and update throw UnsupportedOperationException. Failures
 * from the scheduler calls are wrapped in RepositoryException, so callers deal with one exception
 * type.
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.quartz.QuartzSchedulerService;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;

import java.util.ArrayList;
import java.util.List;

import org.quartz.Trigger;

public class CronJobRepository extends EntityRepository<CronJob> {

    /**
     * listAll declares Exception, so any failure while listing becomes a RepositoryException. The
     * query argument is not read, and every trigger is returned.
     */
    @Override
    protected FindResult<CronJob> executeDataSourceQuery(
            EntityRepositoryContext context, EntityQuery dataSourceQuery) throws RepositoryException {
        try {
            return FindResult.of(listAll());
        } catch (Exception e) {
            throw new RepositoryException("Failed to list OKCRNJOB entities", e);
        }
    }

    @Override
    public CronJob findById(EntityRepositoryContext context, Object id) throws RepositoryException {
        // Null or blank ids, such as "  ", return null without consulting the scheduler.
        if (id == null || id.toString().isBlank()) {
            return null;
        }
        try {
            Trigger trigger = QuartzSchedulerService.getInstance().getCronJobById(id.toString());
            return CronJob.from(trigger);
        } catch (Exception e) {
            throw new RepositoryException("Failed to find OKCRNJOB by id: " + id, e);
        }
    }

    @Override
    public CronJob save(EntityRepositoryContext context, CronJob entity) {
        throw new UnsupportedOperationException("OKCRNJOB create is not supported");
    }

    /**
     * Deletion goes by the trigger's job name and group rather than by the entity id, so the
     * trigger is looked up first. An unknown id, like a null or blank one, makes the call a silent
     * no-op.
     */
    @Override
    public void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException {
        if (id == null || id.toString().isBlank()) {
            return;
        }
        try {
            Trigger trigger = QuartzSchedulerService.getInstance().getCronJobById(id.toString());
            if (trigger == null) {
                return;
            }
            String name = trigger.getJobKey().getName();
            String group = trigger.getJobKey().getGroup();
            QuartzSchedulerService.getInstance().deleteCronJob(name, group);
        } catch (Exception e) {
            throw new RepositoryException("Failed to delete OKCRNJOB by id: " + id, e);
        }
    }

    @Override
    public CronJob updateById(EntityRepositoryContext context, Object id, CronJob entity) {
        throw new UnsupportedOperationException("OKCRNJOB update is not supported");
    }

    @Override
    public void close() {
    }

    /**
     * Triggers for which CronJob.from yields null are left out of the list.
     */
    public List<CronJob> listAll() throws Exception {
        List<CronJob> entities = new ArrayList<>();
        for (Trigger trigger : QuartzSchedulerService.getInstance().getAllCronJobs()) {
            CronJob entity = CronJob.from(trigger);
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }
}
