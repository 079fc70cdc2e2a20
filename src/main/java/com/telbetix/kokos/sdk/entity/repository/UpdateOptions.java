package com.telbetix.kokos.sdk.entity.repository;

import java.util.Set;

/**
 * Options for the update flow.
 *
 * <p>The strategy is the base strategy to apply. The updatedOavs field is optional and
 * represents the only update scope callers can pass explicitly. It is used only
 * in PATCH mode.</p>
 */
public final class UpdateOptions {

    /**
     * Null strategy marks that none was requested, and an empty scope means all OAVs.
     */
    private static final UpdateOptions DEFAULTS = new UpdateOptions(null, Set.of());

    private final UpdateStrategy strategy;
    private final Set<String> updatedOavs;

    private UpdateOptions(UpdateStrategy strategy, Set<String> updatedOavs) {
        this.strategy = strategy;
        // Set.copyOf makes the scope immutable and throws on a null set or null elements.
        this.updatedOavs = Set.copyOf(updatedOavs);
    }

    public static UpdateOptions defaults() {
        return DEFAULTS;
    }

    public static UpdateOptions strategy(UpdateStrategy strategy) {
        return new UpdateOptions(strategy, Set.of());
    }

    public UpdateOptions withUpdatedOavs(Set<String> updatedOavs) {
        // A null scope becomes empty, which PATCH treats as every OAV.
        return new UpdateOptions(strategy, updatedOavs == null ? Set.of() : updatedOavs);
    }

    public UpdateStrategy getStrategy() {
        return strategy;
    }

    public Set<String> getUpdatedOavs() {
        return updatedOavs;
    }
}
