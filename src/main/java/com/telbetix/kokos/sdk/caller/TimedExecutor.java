/*
 * Runs a task either on the calling thread or on a shared pool with a timeout in milliseconds,
 * carrying the caller's MDC logging context onto the worker thread. Failures on the worker come
 * back as a TimeoutException or an unwrapped RuntimeException.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.MDC;

/**
 * <p>Local/lightweight timed service execution.</p>
 * <p>This is a simple utility for executing a FUN with a timeout.</p>
 */
public class TimedExecutor {

    private static final String threadPrefix = "timed-thread-";
    /**
     * A cached pool starts a thread for each concurrent task and reuses idle ones. Its threads are
     * named timed-thread-0, timed-thread-1 and so on, and are virtual or platform threads
     * depending on a setting read once when the class loads.
     */
    private static final ExecutorService executors = Executors.newCachedThreadPool(createFactory());

    private static ThreadFactory createFactory() {
        boolean useVirtualThreads = MicroExecutorBaseConfiguration.getInstance().getUseVirtualThreads();
        if (useVirtualThreads) {
            return Thread.ofVirtual().name(threadPrefix, 0L).factory();
        } else {
            return Thread.ofPlatform().name(threadPrefix, 0L).factory();
        }
    }

    // Utility method to wrap a Runnable to propagate MDC context
    private static Runnable wrapWithMDCContext(Runnable runnable) {
        final Map<String, String> contextMap = MDC.getCopyOfContextMap();
        return () -> {
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            }
            try {
                runnable.run();
            } finally {
                // Pooled threads are reused, so clearing stops the next task on this thread from
                // inheriting this context.
                MDC.clear();
            }
        };
    }

    public static void execute(Runnable task) throws Exception {

        final int funExecutionTimeout = MicroExecutorBaseConfiguration.getInstance().getFunExecutionTimeout();

        execute(task, funExecutionTimeout);
    }

    public static void execute(Runnable task, int timeout) throws Exception {

        // Zero turns the timeout off: the task runs on the calling thread, its exceptions
        // propagate unwrapped and the MDC is left untouched.
        if (timeout == 0) {
            task.run();
        } else { // timeout activated
            Future<?> future = executors.submit(wrapWithMDCContext(task));
            try {
                future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // This interrupts the worker, but a task that ignores interruption keeps running
                // after this method throws.
                future.cancel(true);
                throw new TimeoutException("Timeout of " + timeout + " ms expired for FUN execution");
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Up to two wrapper levels are stripped. A task that throws
                // RuntimeException(InvocationTargetException(X)) surfaces as RuntimeException(X),
                // and a cause with no cause of its own is wrapped as is.
                if (cause.getCause() != null) {
                    if (cause.getCause().getCause() != null) {
                        throw new RuntimeException(cause.getCause().getCause());
                    }
                    throw new RuntimeException(cause.getCause());
                }
                throw new RuntimeException(cause);
            }
        }
    }

}
