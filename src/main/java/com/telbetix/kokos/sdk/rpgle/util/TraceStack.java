/*
 * Tracks nested trace spans as a stack and caps how many spans are opened in total until the next
 * cleanup. Once the cap is hit, a single overflow span marks that traces were dropped, and further
 * opens are only counted so that their closes stay matched. Closing, directly or through
 * try-with-resources, closes the overflow span and every span still open.
 */
package com.telbetix.kokos.sdk.rpgle.util;

import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.Stack;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceStack implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TraceStack.class.getName());

    private final Stack<TelbetixSpan> stack = new Stack<>();
    private final String name;
    private final int maxAllowed;

    private TelbetixSpan overflowSpan = null;
    /**
     * Counts every span opened since the last cleanup and is never lowered by a close, so
     * maxAllowed limits total spans, not depth.
     */
    private int emittedSpans = 0;
    private int ignoredOpens = 0;

    public TraceStack() {
        // With Integer.MAX_VALUE as the cap, canRecord stays true until that many spans have been
        // opened.
        this(null, Integer.MAX_VALUE);
    }

    public TraceStack(int maxAllowed) {
        this(null, maxAllowed);
    }

    public TraceStack(String name, int maxAllowed) {
        this.name = name;
        this.maxAllowed = maxAllowed;
    }

    public String getIdentifierName() {
        return name != null && !name.isBlank() ? name : "TraceStack " + hashCode();
    }

    @Override
    public void close() throws Exception {
        cleanup();
    }

    public int size() {
        return stack.size();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    public boolean canRecord(){
        return maxAllowed > emittedSpans;
    }

    public void openTrace(String name) {

        // Check if we exceed the maximum amount of traces. If we do, just
        // add one final trace to let the reviewer known we ignored some traces.
        if (!canRecord())
        {
            if (overflowSpan == null) {
                LOGGER.warn("TraceStack max size of {} exceed. Next traces will not be reported.", maxAllowed);
                overflowSpan = new TelbetixSpan()
                        .startSpan("%s - Ignored traces".formatted(getIdentifierName()));
            }
            // Ignored opens push nothing; they are counted so a matching closeTrace does not pop an earlier span.
            ignoredOpens++;
            return;
        }

        var span = new TelbetixSpan().startSpan(name);
        stack.push(span);
        emittedSpans++;
    }

    public boolean closeTrace() {
        // Ignored opens are consumed first. Once the cap is reached, every later open is ignored
        // until cleanup, so ignored opens always sit above the real spans. With maxAllowed 2,
        // opening A, B and C ignores C; the first close only drops that count, and the second pops
        // B.
        if (ignoredOpens > 0) {
            ignoredOpens--;
            return true;
        }
        if (stack.isEmpty()) {
            return false;
        }

        TelbetixSpan span = stack.pop();
        span.close();
        return true;
    }

    public boolean inspectAndClose(java.util.function.Consumer<TelbetixSpan> inspector) {
        // The inspector is not called for an ignored open, since no span exists for it.
        if (ignoredOpens > 0) {
            return closeTrace();
        }
        if (stack.isEmpty()) {
            return false;
        }

        TelbetixSpan lastSpan = stack.peek();
        inspector.accept(lastSpan);
        return closeTrace();
    }

    public void cleanup(){
        emittedSpans = 0;
        ignoredOpens = 0;

        if (overflowSpan != null) {
            overflowSpan.close();
            overflowSpan = null;
        }

        // Remaining spans are closed from the innermost outwards.
        while (!stack.isEmpty()) {
            TelbetixSpan span = stack.pop();
            span.close();
        }
    }
}
