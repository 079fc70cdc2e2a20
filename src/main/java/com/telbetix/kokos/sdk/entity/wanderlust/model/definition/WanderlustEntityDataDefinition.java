/*
 * Describes where an entity's data comes from: one master data source definition, named extra data
 * source definitions and per-OAV data definitions. Setters fill in missing ids: the master falls
 * back to "default" and each extra takes its map key. getDataSourceDefinitions and
 * setDataSourceDefinitions convert between this split form and a single ordered map whose first
 * entry is the master.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WanderlustEntityDataDefinition {
    /**
     * Fallback id for a master data source definition whose id is null or blank.
     */
    public static final String DEFAULT_DATA_SOURCE_DEFINITION_ID = "default";

    private DataSourceDefinition dataSourceDefinition;
    private LinkedHashMap<String,DataSourceDefinition> extraDataSourceDefinitions = new LinkedHashMap<>();

    private Map<String, WanderlustEntityDataOavDefinition> oavs = new LinkedHashMap<>();

    public DataSourceDefinition getDataSourceDefinition() {
        return dataSourceDefinition;
    }

    public void setDataSourceDefinition(DataSourceDefinition dataSourceDefinition) {
        this.dataSourceDefinition = dataSourceDefinition;
        // isBlank treats null-free strings that are empty or only whitespace as missing, so " "
        // becomes "default" too.
        if (this.dataSourceDefinition != null
                && (this.dataSourceDefinition.getId() == null || this.dataSourceDefinition.getId().isBlank())) {
            this.dataSourceDefinition.setId(DEFAULT_DATA_SOURCE_DEFINITION_ID);
        }
    }

    public LinkedHashMap<String, DataSourceDefinition> getExtraDataSourceDefinitions() {
        return extraDataSourceDefinitions;
    }

    public void setExtraDataSourceDefinitions(LinkedHashMap<String, DataSourceDefinition> extraDataSourceDefinitions) {
        // A null argument becomes an empty map. A non-null map is kept by reference, and the ids
        // of its entries are filled in place.
        this.extraDataSourceDefinitions = extraDataSourceDefinitions == null ? new LinkedHashMap<>() : extraDataSourceDefinitions;
        for (Map.Entry<String, DataSourceDefinition> entry : this.extraDataSourceDefinitions.entrySet()) {
            if (entry.getValue() != null && (entry.getValue().getId() == null || entry.getValue().getId().isBlank())) {
                entry.getValue().setId(entry.getKey());
            }
        }
    }

    /**
     * Convenience: master + extra datasources in a single map.
     * The master data source definition gets the id 'default' if it does not have one.
     */
    public LinkedHashMap<String, DataSourceDefinition> getDataSourceDefinitions() {
        LinkedHashMap<String, DataSourceDefinition> result = new LinkedHashMap<>();
        // This getter can also write the "default" id back into the master definition.
        if (dataSourceDefinition != null) {
            String id = dataSourceDefinition.getId();
            if (id == null || id.isBlank()) {
                id = DEFAULT_DATA_SOURCE_DEFINITION_ID;
                dataSourceDefinition.setId(id);
            }
            // Keyed by the master's own id, which need not be "default".
            result.put(id, dataSourceDefinition);
        }

        // Added after the master, so an extra whose key equals the master id replaces the master
        // in the result. For example, a master with a blank id and an extra keyed "default" yields
        // only that extra.
        result.putAll(extraDataSourceDefinitions);
        return result;
    }

    /**
     * Convenience: sets the master data source definition (first entry) and the extra data source definitions (other entries).
     */
    public void setDataSourceDefinitions(LinkedHashMap<String, DataSourceDefinition> dataSourceDefinitions) {
        // Null or empty clears both the master and the extras.
        if (dataSourceDefinitions == null || dataSourceDefinitions.isEmpty()) {
            this.dataSourceDefinition = null;
            this.extraDataSourceDefinitions = new LinkedHashMap<>();
        } else {
            Iterator<Map.Entry<String, DataSourceDefinition>> entries = dataSourceDefinitions.entrySet().iterator();
            Map.Entry<String, DataSourceDefinition> firstEntry = entries.next();
            DataSourceDefinition masterDefinition = firstEntry.getValue();
            // The master takes the first key as its id before setDataSourceDefinition runs, so
            // "default" is used only when that key is itself blank. For example, {"main": A with
            // no id, "b": B} gives A the id "main" and leaves extras {"b": B} with B's id set to
            // "b".
            if (masterDefinition != null && (masterDefinition.getId() == null || masterDefinition.getId().isBlank())) {
                masterDefinition.setId(firstEntry.getKey());
            }
            setDataSourceDefinition(masterDefinition);
            // A new map, so later changes to the argument map are not seen here.
            LinkedHashMap<String, DataSourceDefinition> extras = new LinkedHashMap<>();
            while (entries.hasNext()) {
                Map.Entry<String, DataSourceDefinition> entry = entries.next();
                DataSourceDefinition definition = entry.getValue();
                if (definition != null && (definition.getId() == null || definition.getId().isBlank())) {
                    definition.setId(entry.getKey());
                }
                extras.put(entry.getKey(), definition);
            }
            setExtraDataSourceDefinitions(extras);
        }
    }

    public Map<String, WanderlustEntityDataOavDefinition> getOavs() {
        return oavs;
    }

    /**
     * Stored by reference as given.
     */
    public void setOavs(Map<String, WanderlustEntityDataOavDefinition> oavs) {
        this.oavs = oavs;
    }

}
