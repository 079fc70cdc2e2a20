package com.telbetix.kokos.sdk.events;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable exponential-backoff retry around a Callable or void action; instances can be shared
 * across threads.
 */
public class RetryPolicy {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetryPolicy.class);

    private final int maxRetries;
    private final long baseDelayMs;

    /**
     * Creates a retry policy using exponential backoff: the n-th retry (1-based) waits
     * {@code baseDelayMs × 2^n}.
     *
     * @param maxRetries  Maximum retries before giving up (0 = single attempt, no retry).
     * @param baseDelayMs Base delay in milliseconds used to compute the backoff (must be > 0).
     */
    public RetryPolicy(int maxRetries, long baseDelayMs) {
        if (maxRetries < 0) throw new IllegalArgumentException("maxRetries must be >= 0");
        if (baseDelayMs <= 0) throw new IllegalArgumentException("baseDelayMs must be > 0");
        this.maxRetries = maxRetries;
        this.baseDelayMs = baseDelayMs;
    }

    /**
     * Default policy suited for RabbitMQ connection retries: 5 retries, 1s base delay
     * (waits of 2s, 4s, 8s, 16s, 32s).
     */
    public static RetryPolicy standard() {
        return new RetryPolicy(5, 1_000);
    }

    /**
     * Policy that retries practically indefinitely ({@link Integer#MAX_VALUE} retries) with
     * a 1s base delay and uncapped exponential backoff. Use only for operations that
     * <i>must</i> succeed before the process can serve traffic.
     */
    public static RetryPolicy indefinite() {
        return new RetryPolicy(Integer.MAX_VALUE, 1_000);
    }

    /**
     * Executes the given action, retrying up to {@code maxRetries} times with exponential backoff.
     *
     * <p>The delay before retry {@code n} (1-based) is {@code baseDelayMs × 2^n}.
     * An {@link InterruptedException} thrown by the action restores the interrupt flag and
     * is rethrown immediately, stopping any further retry.</p>
     *
     * @param action The operation to execute.
     * @return The value returned by the action on first success.
     * @throws Exception The exception from the final attempt if all retries are exhausted.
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
                if (attempt >= maxRetries) {
                    LOGGER.error("Action failed after {} attempt(s) — giving up: {}", attempt + 1, e.getMessage(), e);
                    throw e;
                }
                // attempt is incremented before use, so with baseDelayMs 1000 the waits are 2000,
                // 4000, 8000 ms. Math.pow returns a double that is cast to long; for large attempt
                // counts the cast saturates at Long.MAX_VALUE and the multiplication can overflow.
                long delay = baseDelayMs * (long) Math.pow(2, ++attempt);
                LOGGER.warn("Action failed (attempt {}/{}), retrying in {} ms: {}",
                        attempt, maxRetries, delay, e.getMessage());
                // The sleep runs on the calling thread; an interrupt during the wait propagates
                // InterruptedException out of execute without another attempt.
                Thread.sleep(delay);
            }
        }
    }

    /**
     * Executes a void action with retry. Convenience overload for {@link ThrowingRunnable} lambdas
     * that return no value (e.g. a method reference to a void connection method).
     *
     * @param action The void operation to execute.
     * @throws Exception The exception from the final attempt if all retries are exhausted.
     */
    public void execute(ThrowingRunnable action) throws Exception {
        // Delegates to the Callable overload, so void actions get the same backoff and interrupt
        // handling.
        execute(() -> {
            action.run();
            return null;
        });
    }

    public int getMaxRetries() { return maxRetries; }

    public long getBaseDelayMs() { return baseDelayMs; }

    /**
     * Functional interface matching void callables that can throw checked exceptions.
     */
    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
