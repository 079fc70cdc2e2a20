/*
 * Assembles an entity from a list of slices according to an entity definition. Each slice OAV
 * value is converted to a trimmed string and merged. OAVs the definition declares but no slice
 * provides get empty placeholders. Each action definition's exec template is then filled with the
 * entity's type, parameter and code. A separate helper builds one typed OAV from a string value
 * and its definition.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.converter.EntityConverterManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityAction;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.ActionDefinition;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EntityBuilderManager {
	
    public static Entity createEntity(EntityDefinition def, List<EntitySlice> slices) {
        Entity e = new Entity();
        e.setType(def.getType());
        e.setParameter(def.getParameter());

        // Null slices in the list are skipped without error.
        for (EntitySlice slice : slices) {
            if (slice == null) {
                continue;
            }
            EntityOav idOav = slice.getOavs().get(def.getIdOav());
            if (idOav != null && idOav.getValue() != null) {
                // Code and description come from the last slice that has a non-null value for
                // them, because later slices overwrite earlier ones.
                e.setCode(idOav.getValue().toString().trim());
            }
            EntityOav descriptionOav = slice.getOavs().get(def.getDescriptionOav());
            if (descriptionOav != null && descriptionOav.getValue() != null) {
                e.setDescription(descriptionOav.getValue().toString().trim());
            }

            for (String oavKey : slice.getOavs().keySet()) {
                EntityOav oav = slice.getOavs().get(oavKey);
                Object value = oav.getValue();

                try {
                    // The slice's OAV object itself is updated and then reused in the entity, so
                    // the caller's slices end up holding converted, trimmed values.
                    String telbetixValue = EntityConverterManager.valueToString(def.getOavs().get(oavKey), value);
                    // A null conversion result is stored as an empty string, so merged OAV values
                    // are never null.
                    oav.setValue(telbetixValue == null ? "" : telbetixValue.trim());
                    oav.setReadOnly(slice.getOavs().get(oavKey).isReadOnly());
                    // putIfAbsent keeps the first slice's OAV for a key. OAVs are therefore
                    // first-wins, while code and description are last-wins.
                    e.getOavs().putIfAbsent(oavKey, oav);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
               
        // The placeholders take type and parameter from the OAV definition and an empty string as
        // their value.
        Set<String> missingOavKeys = def.getOavs().keySet().stream()
            .filter(k -> !e.getOavs().keySet().contains(k))
            .collect(Collectors.toSet());
        for (String missingOavKey : missingOavKeys) {            
            EntityOav oav = new EntityOav();
            oav.setType(def.getOavs().get(missingOavKey).getEntityType());
            oav.setParameter(def.getOavs().get(missingOavKey).getEntityParameter());
            oav.setValue("");
            e.getOavs().putIfAbsent(missingOavKey, oav);
        }
        
        for (String actionKey : def.getActions().keySet()) {
        	ActionDefinition actionDef = def.getActions().get(actionKey);
        	
        	EntityAction action = new EntityAction();
        	
        	String exec = actionDef.getExec();
        	// For example, with type "CL", parameter "X" and code "42", the template "open
        	// [T1][P1] [K1]" becomes "open CLX 42". Every occurrence of each placeholder is
        	// replaced.
        	exec = exec.replace("[T1]", e.getType());
        	exec = exec.replace("[P1]", e.getParameter());
        	exec = exec.replace("[K1]", e.getCode().trim());
        	
        	action.setDescription(actionDef.getDescription());
        	action.setI(actionDef.getIcon());
        	action.setExec(exec);
        	
        	e.getActions().put(actionKey, action);        	
        }
        
        return e;
    }

    public static EntityOav createEntityOav(OavDefinition oavDefinition, String stringValue) throws Exception {
    	// Here the direction is the reverse of createEntity: the string is turned into a typed
    	// value, and the read-only flag comes from the definition.
    	Object value = EntityConverterManager.stringToValue(oavDefinition, stringValue);
        
        EntityOav oav = new EntityOav();
        oav.setType(oavDefinition.getEntityType());
        oav.setParameter(oavDefinition.getEntityParameter());
        oav.setValue(value);
        oav.setReadOnly(oavDefinition.isReadOnly());
        
        return oav;
    }

}
