package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

/**
 * Where one slice of an entity is stored: its type (the code it is registered under in
 * WanderlustBootstrap, e.g. "DOCUMENT_DATABASE") and its id, the id of the app data source it reads.
 */
public abstract class DataSourceDefinition {

    private final String type;
    private String id;

    /**
     * The type is fixed by each subclass constructor; only the id is set afterwards, through
     * setId.
     */
    protected DataSourceDefinition(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
