package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

/**
 * Maps an OAV onto a document field (a dotted key reaches into sub-documents); a TTL makes the
 * collection expire documents by that field.
 */
public class DocumentFieldDefinitionWanderlustEntityOav extends WanderlustEntityOavMappingDefinition {

    private String key;
    private IndexTTLDefinition indexTTLDefinition;

    public DocumentFieldDefinitionWanderlustEntityOav() {
        // Binds this mapping to document database sources; MongoEntityDAO casts every oav mapping
        // of its slices to this class.
        super(DocumentDatabaseDataSourceDefinition.class);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IndexTTLDefinition getIndexTTLDefinition() {
        return indexTTLDefinition;
    }

    /**
     * Null means no TTL index is wanted for this field.
     */
    public void setIndexTTLDefinition(IndexTTLDefinition indexTTLDefinition) {
        this.indexTTLDefinition = indexTTLDefinition;
    }
}
