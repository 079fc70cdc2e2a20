/*
 * Optional hooks for a protocol handler: init, session start, consume, receive and cleanup. Each
 * default does nothing, and consume returns false.
 */
package com.telbetix.jardis.core;

public interface Handler<C extends Context> {

    default void init(C context) {
    }

    default void startJardisSession(JardisSession jardisSession) throws AuthenticationError {

    }

    default boolean consume(Message message) {
        return false;
    }

    default void receive(Message message) {

    }

    default void cleanup() {
    }

}
