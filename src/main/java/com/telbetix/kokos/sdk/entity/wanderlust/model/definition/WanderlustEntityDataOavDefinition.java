/*
 * Describes how one OAV gets its data: a master mapping, extra mappings and an optional filter
 * adapter. getMappings and setMappings treat the mappings as one list with the master first.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import java.util.ArrayList;
import java.util.List;

public class WanderlustEntityDataOavDefinition {
    private WanderlustEntityOavMappingDefinition mapping;
    private List<WanderlustEntityOavMappingDefinition> extraMappings = new ArrayList<>();
    private OavFilterDefinition filterAdapter;

    public WanderlustEntityOavMappingDefinition getMapping() {
        return mapping;
    }

    public void setMapping(WanderlustEntityOavMappingDefinition mapping) {
        this.mapping = mapping;
    }

    public List<WanderlustEntityOavMappingDefinition> getExtraMappings() {
        return extraMappings;
    }

    public void setExtraMappings(List<WanderlustEntityOavMappingDefinition> extraMappings) {
        // A null argument becomes an empty list, so getMappings can always add all extras.
        this.extraMappings = extraMappings == null ? new ArrayList<>() : extraMappings;
    }

    /**
     * Convenience: mapping + extra mappings in a single list.
     */
    public List<WanderlustEntityOavMappingDefinition> getMappings() {
        List<WanderlustEntityOavMappingDefinition> mappings = new ArrayList<>();
        if (mapping != null) {
            mappings.add(mapping);
        }
        // With no master the result holds only the extras. A getMappings then setMappings round
        // trip therefore promotes the first extra to master.
        mappings.addAll(extraMappings);
        return mappings;
    }

    /**
     * Convenience: sets the master mapping (first element) and the extra mappings (other elements).
     */
    public void setMappings(List<WanderlustEntityOavMappingDefinition> mappings) {
        if (mappings == null || mappings.isEmpty()) {
            this.mapping = null;
            this.extraMappings = new ArrayList<>();
        } else {
            this.mapping = mappings.getFirst();
            // Copies the sublist, so the field does not depend on the caller's list after this
            // call.
            this.extraMappings = new ArrayList<>(mappings.subList(1, mappings.size()));
        }
    }

    public OavFilterDefinition getFilterAdapter() {
        return filterAdapter;
    }

    public void setFilterAdapter(OavFilterDefinition filterAdapter) {
        this.filterAdapter = filterAdapter;
    }

}
