package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.model.ExecutionContext;

/**
 * Runtime context for entity repository operations.
 *
 * <p>The context is immutable with one exception: {@link #getDebug()}
 * returns a mutable {@link EntityRepositoryContextDebug} used to capture operation
 * metadata during execution. Everything else stays read-only.</p>
 *
 * <p>The {@code entityClass} and {@code idOav} fields for a specific entity are set
 * via {@link #forEntityClass(String, String)}.</p>
 */
public final class EntityRepositoryContext {

    private final String entityClass;
    private final ExecutionContext executionContext;
    private final String idOav;
    private final UpdateOptions updateOptions;
    /**
     * The debug object is created fresh for each context and is not passed on by forEntityClass.
     */
    private final EntityRepositoryContextDebug debug = new EntityRepositoryContextDebug();

    private EntityRepositoryContext(Builder builder) {
        this.entityClass = builder.entityClass;
        this.executionContext = builder.executionContext;
        this.idOav = builder.idOav;
        // A null updateOptions falls back to the shared defaults, which have a null strategy and
        // an empty scope.
        this.updateOptions = builder.updateOptions == null ? UpdateOptions.defaults() : builder.updateOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getEntityClass() {
        return entityClass;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public String getIdOav() {
        return idOav;
    }

    public UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    /**
     * Returns the mutable debug sub-context for this execution.
     */
    public EntityRepositoryContextDebug getDebug() {
        return debug;
    }

    /**
     * Returns a new context with the entity class and id OAV resolved for a specific operation.
     */
    public EntityRepositoryContext forEntityClass(String entityClass, String idOav) {
        // Copies the execution context and update options, and gets a new debug object.
        return builder()
                .entityClass(entityClass)
                .executionContext(executionContext)
                .idOav(idOav)
                .updateOptions(updateOptions)
                .build();
    }

    public static final class Builder {
        private String entityClass;
        private ExecutionContext executionContext;
        private String idOav;
        private UpdateOptions updateOptions;

        private Builder() {
        }

        public Builder entityClass(String entityClass) {
            this.entityClass = entityClass;
            return this;
        }

        public Builder executionContext(ExecutionContext executionContext) {
            this.executionContext = executionContext;
            return this;
        }

        public Builder idOav(String idOav) {
            this.idOav = idOav;
            return this;
        }

        public Builder updateOptions(UpdateOptions updateOptions) {
            this.updateOptions = updateOptions;
            return this;
        }

        public EntityRepositoryContext build() {
            return new EntityRepositoryContext(this);
        }
    }
}
