/*
 * Resolves an OAV formula by following a chain of links through entities, once for each instance
 * id. At each step it looks up the entity of the current class whose id OAV equals the current id
 * and reads the next requested OAV. That OAV's type and parameter give the next class, and its
 * value gives the next id. The last OAV of every completed chain goes into the result. The whole
 * resolution runs inside a trace span.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.OAVFormulaModel;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAVFormulaResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAVFormulaResolver.class.getName());

	/**
	 * Every EntityManager is created from this shared context, a new one for each link of a chain.
	 */
	final private ExecutionContext context;
	final private EntityManagerFactory entityManagerFactory;
	
	public OAVFormulaResolver(ExecutionContext context, EntityManagerFactory entityManagerFactory) {
		this.context = context;
		this.entityManagerFactory = entityManagerFactory;
	}
	
    public OAVFormulaModel parse(String rawFormula) {
    	return OAVFormulaModel.fromString(rawFormula);
    }
    
    /**
     * Parses the raw formula with OAVFormulaModel and resolves the parsed model.
     */
    public Iterator<EntityOav> resolve(String rawFormula) throws IllegalArgumentException {
    	return resolve(parse(rawFormula));    	
    }
    
    public Iterator<EntityOav> resolve(OAVFormulaModel formula) {
    	List<EntityOav> result = new ArrayList<>();
    	LOGGER.info("Starting Formula Resolution for {}", formula.toString());
	    TelbetixSpan telbetixSpan = new TelbetixSpan().startSpan("Formula Resolution");
    	
    	
    	String startingEntityClass = formula.getEntityClass();

    	for(String instanceId : formula.getInstanceIdSet()) {
    		EntityOav currentEntityOav		= null;
    		// The chain state starts over for each instance id, so one failed chain leaves the
    		// others unaffected.
    		String currentEntityClass		= startingEntityClass;
    		String currentInstanceId 		= instanceId;  		
    		
    		for(String oavCode : formula.getOavsToRetrieve()) {	    	
	    		// The class string is split into a two-character type and the rest as parameter.
	    		// "CLAB" gives type "CL" and parameter "AB". "C" gives type "C" and parameter "".
	    		String currentEntityType = currentEntityClass.length() > 1 ? currentEntityClass.substring(0, 2) : currentEntityClass;
	    		String currentEntityParameter = currentEntityClass.length() > 2 ? currentEntityClass.substring(2) : "";
	    		
	    		// try-with-resources closes each manager after its single lookup, before the next
	    		// link is followed.
	    		try(EntityManager eManager = entityManagerFactory.createEntityManager(context, currentEntityType, currentEntityParameter)) {
	    	    	String idOavCode = eManager.getEntityDefinition().getIdOav();	    	    	
	    	    	
	    	    	//setup the filter to retrieve the desired nested Entity
	    	    	RawFilterModel rawFilter = new RawFilterModel();
	    	    	rawFilter.setOav(idOavCode);
	    	    	rawFilter.setOperator("EQ");
	    	    	rawFilter.setValue(currentInstanceId);
	    	    	
	    	    	//setup projectedOav to append to result list
	    	    	List<ProjectionModel> projectedOavs = ProjectionModel.fromLegacyString(idOavCode + ";" + oavCode);
	    	    	
	    	    	//retrieve the entities matching the id filter
	    	    	Iterator<Entity> foundEntitiesIt = eManager.find(new EntityContext(), Collections.singletonList(rawFilter), null, projectedOavs);
	    	    	
	    			// A missing link stops this instance's chain and adds no result for it.
	    			if (!foundEntitiesIt.hasNext()) {
	    				LOGGER.warn("No results found for instanceID {}. Stopped at type {}.", instanceId, eManager.getEntityDefinition().getType());
	    				currentEntityOav = null;
	    				break;
	    			} else {
	    		    	//take the first entity matching the filter
	    				Entity currentEntity = foundEntitiesIt.next();
		    	    	currentEntityOav = currentEntity.getOavs().get(oavCode);
		    	    	
		    	    	//update currentEntityClass and instanceID for next iteration
		    	    	currentEntityClass = currentEntityOav.getType() + currentEntityOav.getParameter();
		    	    	currentInstanceId = currentEntityOav.getValue().toString();		     
	    			}	    			
    	    	} catch (Exception e) {
					// Errors are logged and stop this instance's chain, like a missing link.
					LOGGER.error(e.getMessage(), e);
					currentEntityOav = null;
					break;
				}    		            	    		       	
	    	}
    		
    		// Only a chain that completed every step adds an OAV. Results follow the iteration
    		// order of the instance id set.
    		if(currentEntityOav != null) {
    			result.add(currentEntityOav);
    		}
	    	
    	}
    	
 	   telbetixSpan.endSpan();
 	   
    	return result.iterator();
    }

}
