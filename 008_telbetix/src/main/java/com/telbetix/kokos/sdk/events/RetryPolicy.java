package com.telbetix.kokos.sdk.events;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple retry policy with exponential backoff (base × 2^attempt).
 *
 * <pre>
 *   // 5 retries, 1 s base delay — throws on final failure
 *   new RetryPolicy(5, 1_000).execute(() -> riskyOperation());
 *
 *   // Practically unlimited retries — blocks until the action succeeds
 *   RetryPolicy.indefinite().execute(() -> riskyOperation());
 * </pre>
 */
public class RetryPolicy {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetryPolicy.class);

    private final int maxRetries;
    private final long baseDelayMs;

    public RetryPolicy(int maxRetries, long baseDelayMs) {
        if (maxRetries < 0) throw new IllegalArgumentException("maxRetries must be >= 0");
        if (baseDelayMs <= 0) throw new IllegalArgumentException("baseDelayMs must be > 0");
        this.maxRetries = maxRetries;
        this.baseDelayMs = baseDelayMs;
    }

    /** 5 retries, 1 s base delay. */
    public static RetryPolicy standard() {
        return new RetryPolicy(5, 1_000);
    }

    /** Retries up to Integer.MAX_VALUE times, 1 s base delay. */
    public static RetryPolicy indefinite() {
        return new RetryPolicy(Integer.MAX_VALUE, 1_000);
    }

    /**
     * Executes {@code action} until it succeeds or {@code maxRetries} is exhausted.
     *
     * @return the result returned by the action
     * @throws Exception the last exception thrown if all retries are exhausted
     */
    public <T> T execute(Callable<T> action) throws Exception {
        int attempt = 0;
        while (true) {
            try {
                return action.call();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                // attempt counts retries already made, so the action runs at most maxRetries + 1
                // times. With maxRetries 0 it runs once and rethrows the first failure.
                if (attempt >= maxRetries) {
                    LOGGER.error("Action failed after {} attempt(s) — giving up: {}", attempt + 1, e.getMessage(), e);
                    throw e;
                }
                // Delay doubles from twice the base: with a 1 s base, the waits are 2 s, 4 s, 8 s
                // and so on. Math.pow returns a double, so at large attempt counts the cast
                // saturates at Long.MAX_VALUE and the multiplication can overflow.
                long delay = baseDelayMs * (long) Math.pow(2, ++attempt);
                LOGGER.warn("Action failed (attempt {}/{}), retrying in {} ms: {}", attempt, maxRetries, delay, e.getMessage());
                Thread.sleep(delay);
            }
        }
    }

    /** Convenience overload for {@link ThrowingRunnable} (no return value). */
    public void execute(ThrowingRunnable action) throws Exception {
        // Wraps the runnable as a Callable that returns null, so both overloads share one retry
        // loop.
        execute(() -> { action.run(); return null; });
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    public int getMaxRetries() { return maxRetries; }
    public long getBaseDelayMs() { return baseDelayMs; }
}
