/*
 * Runs LSP handler jobs on shared daemon thread pools and tracks each running job by a
 * caller-chosen job id, so that the job can be cancelled cooperatively. submitJob wraps a job in a
 * Completable, records it in the per-id list of JOB_ID_TO_COMPLETABLES and hands it to the pool of
 * the chosen WorkerType. When the job ends, the Completable removes itself from that list. While a
 * job runs, code on its thread can fetch its own Completable through getCompletable to read the
 * stop flag or to store attributes. Stopping only sets a flag that the job code must poll; no
 * thread is interrupted.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>LspServiceWorkers</h1>
 * this class is used to provide all pool workers is used to execute all LSP
 * methods
 */

public class LspServiceWorkers {
    /**
     * This class will be used to run called job using a cancellable job mechanism
     */
    public static final class Completable implements Runnable {
        private final String jobId;
        private final Runnable job;
        private final Consumer<Completable> finished;
        private final JardisSession jardisSession;
        /**
         * Set by stop, possibly from another thread, and read back only through isStopped; run
         * never checks it, so a job ends early only if its own code polls it.
         */
        private boolean stopped;
        /**
         * Free-form per-job storage, empty for each new Completable; code running inside the job
         * can keep data here by key, for example the progress tokens that are later used to find
         * the job.
         */
        private final Map<String, Object> attributes = new HashMap<>();
        private static final Logger LOGGER = LoggerFactory.getLogger(Completable.class);

        /**
         * Private, so only submitJob creates instances, passing its id list's remove as the
         * finished callback; null arguments are rejected.
         */
        private Completable(String jobId, Runnable job, JardisSession jardisSession, Consumer<Completable> finished) {
            Objects.requireNonNull(jobId);
            Objects.requireNonNull(job);
            Objects.requireNonNull(jardisSession);
            Objects.requireNonNull(finished);
            this.jobId = jobId;
            this.job = job;
            this.jardisSession = jardisSession;
            this.finished = finished;
        }

        /**
         * Check if the job was cancelled or canceling
         *
         * @return true if the job was cancelled or canceling
         */
        public boolean isStopped() {
            return stopped;
        }

        /**
         * It ask to the job to be stopped/cancelled
         */
        public void stop() {
            this.stopped = true;
        }

        /**
         * Returns all job attribute list
         *
         * @return the attributes
         */
        public Map<String, Object> getAttributes() {
            return attributes;
        }

        /**
         * Returns the JardisSession associated of cancellable job
         *
         * @return the JardisSession
         */
        public JardisSession getJardisSession() {
            return jardisSession;
        }

        @Override
        public void run() {
            try {
                // Binding this instance to the thread before the job starts lets job code reach it
                // through getCompletable.
                COMPLETABLE_THREAD_LOCAL.set(this);
                this.job.run();
            } catch (Throwable t) {
                LOGGER.error("Cannot run completable", t);
            } finally {
                // Clearing in finally stops a reused pool thread from exposing this job to the
                // next task it runs.
                COMPLETABLE_THREAD_LOCAL.remove();
                // Runs even after a failure, so the job always leaves its id list.
                this.finished.accept(this);
            }
        }
    }

    /**
     * Selects the pool a job runs on; each constant wraps one of the shared executors.
     */
    public enum WorkerType {
        FixedPool(FIXED_POOL_WORKER),
        CachedPool(CACHED_POOL_WORKER);

        private final ExecutorService executorService;

        WorkerType(ExecutorService executorService) {
            this.executorService = executorService;
        }
    }

    /**
     * Maps a job id to the Completables still listed for it; an emptied list stays in the map.
     * Both map and lists are synchronized wrappers, so iterating them needs explicit locking, as
     * getCompletables does.
     */
    private static final Map<String, List<Completable>> JOB_ID_TO_COMPLETABLES = Collections.synchronizedMap(new HashMap<>());
    private static final ThreadLocal<Completable> COMPLETABLE_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Returns the Completable of the job running on the current thread, or null when called
     * outside a submitted job.
     */
    public static Completable getCompletable() {
        return COMPLETABLE_THREAD_LOCAL.get();
    }

    /**
     * Sized to the available processor count. Threads are daemons, so they do not keep the JVM
     * alive, and are named like
     * com.telbetix.jardis.core.JardisUtilsFixedPoolWorker-pool-1-thread-1.
     */
    private static final ExecutorService FIXED_POOL_WORKER = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), r -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        String name = JardisUtils.class.getName() + "FixedPoolWorker-" + t.getName();
        t.setName(name);
        t.setDaemon(true);
        return t;
    });
    /**
     * Creates threads on demand and reuses idle ones, with the same naming and daemon setting.
     */
    private static final ExecutorService CACHED_POOL_WORKER = Executors.newCachedThreadPool(r -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        String name = JardisUtils.class.getName() + "CachedPoolWorker-" + t.getName();
        t.setName(name);
        t.setDaemon(true);
        return t;
    });

    /**
     * Copies every listed Completable while holding the map lock and each list lock, since
     * iterating synchronized wrappers requires their monitor. The predicate then runs on the copy
     * outside any lock, so jobs that finish after the copy can still appear.
     */
    public static Stream<Completable> getCompletables(Predicate<Completable> completablePredicate) {
        List<Completable> snapshot = new ArrayList<>();
        synchronized (JOB_ID_TO_COMPLETABLES) {
            for (List<Completable> completables : JOB_ID_TO_COMPLETABLES.values()) {
                synchronized (completables) {
                    snapshot.addAll(completables);
                }
            }
        }
        return snapshot.stream().filter(completablePredicate);
    }

    public static Future submitJob(WorkerType workerType, String jobId, JardisSession jardisSession, Runnable job, boolean allowParallelExecutionOfSameJobId, Consumer<Completable> jobIdStillInExecution) {
        Objects.requireNonNull(workerType);
        Objects.requireNonNull(jobId);
        Objects.requireNonNull(job);
        Objects.requireNonNull(jobIdStillInExecution);
        // Only CachedPool is accepted; FixedPool is rejected before anything is recorded.
        if (workerType.equals(WorkerType.FixedPool)) {
            throw new IllegalArgumentException(workerType + " not supported");
        }
        List<Completable> completablesForJobId = JOB_ID_TO_COMPLETABLES.computeIfAbsent(jobId, key -> Collections.synchronizedList(new ArrayList<>()));
        // Without parallel runs, each earlier Completable for this id is passed to
        // jobIdStillInExecution, flagged stopped and dropped from the list. That job keeps running
        // until it notices the flag, and its later self-removal finds nothing. Submitting "x"
        // twice with false leaves only the second listed.
        if (!completablesForJobId.isEmpty() && !allowParallelExecutionOfSameJobId)
            completablesForJobId.removeIf(completable -> {
                jobIdStillInExecution.accept(completable);
                completable.stop();
                return true;
            });
        // The finished callback removes this exact instance from its id's list once run ends.
        Completable completable = new Completable(jobId, job, jardisSession, completablesForJobId::remove);
        // Listed before submission, so the job is already visible to getCompletables and to the
        // next submit with the same id.
        completablesForJobId.add(completable);
        return workerType.executorService.submit(completable);
    }

    /**
     * Interrupts running workers and discards queued jobs in both pools; after this, submitting a
     * job is rejected by the executor.
     */
    public static void shutdownWorkers() {
        FIXED_POOL_WORKER.shutdownNow();
        FIXED_POOL_WORKER.shutdown();
        CACHED_POOL_WORKER.shutdownNow();
        CACHED_POOL_WORKER.shutdown();
    }

    /**
     * Matches sessions by reference, not equals, and only flags the jobs; they stop once their
     * code checks isStopped.
     */
    public static void stopAllCompletables(JardisSession jardisSession) {
        Objects.requireNonNull(jardisSession);
        LspServiceWorkers.getCompletables(completable -> completable.getJardisSession() == jardisSession).forEach(LspServiceWorkers.Completable::stop);
    }
}
