package com.telbetix.kokos.sdk.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * RetryPolicy: an action is tried once plus maxRetries times, the last failure is rethrown, and
 * an interrupt stops the retries at once.
 */
class RetryPolicyTest {

    @Test
    void anActionThatKeepsFailingIsTriedMaxRetriesPlusOneTimesAndItsLastFailureIsThrown() {
        AtomicInteger attempts = new AtomicInteger();
        IOException last = new IOException("down");
        IOException thrown = assertThrows(IOException.class, () -> new RetryPolicy(3, 1).execute(() -> {
            attempts.incrementAndGet();
            throw last;
        }));
        assertSame(last, thrown);
        assertEquals(4, attempts.get());
    }

    @Test
    void anActionThatRecoversReturnsItsValueAndAnInterruptIsNotRetried() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        assertEquals("up", new RetryPolicy(5, 1).execute(() -> {
            if (attempts.incrementAndGet() < 3) {
                throw new IOException("not yet");
            }
            return "up";
        }));
        assertEquals(3, attempts.get());

        AtomicInteger interrupted = new AtomicInteger();
        assertThrows(InterruptedException.class, () -> new RetryPolicy(5, 1).execute(() -> {
            interrupted.incrementAndGet();
            throw new InterruptedException();
        }));
        assertEquals(1, interrupted.get());
        Thread.interrupted();
    }
}
