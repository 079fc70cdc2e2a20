package com.telbetix.kokos.sdk.health;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based health probe. A background task periodically writes or removes two
 * probe files whose presence mirrors the {@link HealthState}:
 <ul>
  <li>the live file exists while {@link HealthState#isLive()} is true;</li>
  <li>the ready file exists while {@link HealthState#isReady()} is true.</li>
 </ul>
 *
 * <p>File I/O runs on a separate single-threaded daemon scheduler.
 *
 * <p>In addition to writing the file on state transitions, the task re-writes the same
 * file every {@link #HEARTBEAT_EVERY_N_TICKS} ticks while healthy and unchanged, so a
 * file removed externally is recreated.
 *
 * <p>A JVM shutdown hook stops the scheduler and removes both probe files.
 */
public final class FileProbeManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileProbeManager.class);

    /** Default liveness probe file in the temp directory. */
    private static final Path DEFAULT_LIVE_FILE = Path.of(System.getProperty("java.io.tmpdir"), "live");

    /** Default readiness probe file in the temp directory. */
    private static final Path DEFAULT_READY_FILE = Path.of(System.getProperty("java.io.tmpdir"), "ready");

    /** Default tick interval. */
    private static final long DEFAULT_INTERVAL_SECONDS = 5L;

    /**
     * Re-write the file every N ticks while in the healthy state, even if no transition
     * occurred.
     */
    private static final int HEARTBEAT_EVERY_N_TICKS = 12; // ~1 min @ 5s tick

    private static final Object LOCK = new Object();

    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> task;

    private FileProbeManager() {
    }

    /**
     * Starts the periodic task using {@link HealthState#global()} and the default
     * file paths and interval. Throws if already started.
     */
    public static void startPeriodicProbeTask() {
        startPeriodicProbeTask(HealthState.global());
    }

    /**
     * Starts the periodic task with a custom {@link HealthState} and the default
     * file paths and interval.
     */
    public static void startPeriodicProbeTask(HealthState healthState) {
        startPeriodicProbeTask(healthState, DEFAULT_LIVE_FILE, DEFAULT_READY_FILE, DEFAULT_INTERVAL_SECONDS);
    }

    /**
     * Full-control entry point — supplies the {@link HealthState}, file paths and
     * tick interval. All other variants delegate to this method.
     *
     * @throws IllegalStateException if the task is already running.
     */
    public static void startPeriodicProbeTask(
            HealthState healthState,
            Path liveFile,
            Path readyFile,
            long intervalSeconds) {

        // Null paths or state fail here, before the lock is taken, so a bad call never leaves a
        // half-started scheduler behind.
        Objects.requireNonNull(healthState, "healthState");
        Objects.requireNonNull(liveFile, "liveFile");
        Objects.requireNonNull(readyFile, "readyFile");

        synchronized (LOCK) {
            // The scheduler field, not the task, marks the started state; a stop clears both, so
            // the task may be started again after it.
            if (scheduler != null) {
                throw new IllegalStateException("File probe task is already started");
            }

            // One thread runs every tick in turn, so the counters in each ProbeFile are only ever
            // touched by that thread.
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "health-file-probe");
                // Daemon — must not block JVM shutdown.
                t.setDaemon(true);
                return t;
            });

            File live = liveFile.toFile();
            File ready = readyFile.toFile();
            ProbeFile liveProbe = new ProbeFile(live);
            ProbeFile readyProbe = new ProbeFile(ready);

            // The first tick runs at once, with no delay, so the probe files reflect the state
            // right after start rather than one interval later.
            task = scheduler.scheduleAtFixedRate(
                    () -> tick(healthState, liveProbe, readyProbe),
                    0L,
                    intervalSeconds,
                    TimeUnit.SECONDS);

            // Best-effort cleanup of the probe files on JVM shutdown.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // This hook is added on each successful start, so a start after a stop adds a
                // second hook; both only stop and delete, so running them twice does no harm.
                stopPeriodicProbeTask();
                deleteQuietly(live);
                deleteQuietly(ready);
            }));

            LOGGER.info("File health probe started — live: {}, ready: {}, interval: {}s",
                    live, ready, intervalSeconds);
        }
    }

    /**
     * Stops the periodic task. Safe to call from shutdown hooks; idempotent.
     */
    public static void stopPeriodicProbeTask() {
        synchronized (LOCK) {
            if (task != null) {
                task.cancel(true);
                task = null;
            }
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
        }
    }

    /**
     * Single tick executed on the background scheduler. Writes or removes each probe
     * file according to its current {@link HealthState} value. Catches exceptions
     * so an error never kills the scheduled task.
     */
    private static void tick(HealthState healthState, ProbeFile liveProbe, ProbeFile readyProbe) {
        // A throw here would cancel the periodic task for good, which is why every exception is
        // caught and only logged.
        try {
            liveProbe.apply(healthState.isLive());
            readyProbe.apply(healthState.isReady());
        } catch (Exception e) {
            LOGGER.warn("Unexpected error while updating health probe files", e);
        }
    }

    /**
     * Per-file state holder with heartbeat support. Detects transitions and re-writes
     * the file periodically while healthy.
     */
    private static final class ProbeFile {
        private final File file;
        private final AtomicBoolean lastHealthy = new AtomicBoolean(false);
        private int ticksSinceWrite = 0;
        private volatile boolean initialized = false;

        ProbeFile(File file) {
            this.file = file;
        }

        /**
         * @param healthy current value of the underlying {@link HealthState} getter
         */
        void apply(boolean healthy) {
            // The first call always counts as a change, so a file left from an earlier run is
            // rewritten or removed even when the state starts false.
            boolean changed = !initialized || (lastHealthy.get() != healthy);
            initialized = true;
            if (changed) {
                ticksSinceWrite = 0;
                if (healthy) {
                    writeQuietly(file);
                } else {
                    deleteQuietly(file);
                }
                lastHealthy.set(healthy);
                return;
            }

            // No transition — heartbeat only when healthy and refresh threshold reached.
            if (healthy && ++ticksSinceWrite >= HEARTBEAT_EVERY_N_TICKS) {
                ticksSinceWrite = 0;
                writeQuietly(file);
            }
        }
    }

    private static void writeQuietly(File file) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("OK - " + System.currentTimeMillis());
        } catch (IOException e) {
            LOGGER.warn("Failed to write health probe file: {}", file, e);
        }
    }

    private static void deleteQuietly(File file) {
        try {
            // The warning is logged only when the delete fails and the file is still there, so a
            // file already absent is silent.
            if (!file.delete() && file.exists()) {
                // Non-fatal.
                LOGGER.warn("Failed to delete health probe file: {}", file);
            }
        } catch (Exception ignored) {
            // Never throw.
        }
    }
}
