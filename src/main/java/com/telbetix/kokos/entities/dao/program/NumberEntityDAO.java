/*
 * Backs a free numeric value with no stored catalogue. findById wraps whatever value it receives
 * into a slice via createEntitySlice, substituting 0 for null. find and findMany always return
 * empty iterators. Writes throw and check accepts everything.
 */
package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.GeneralOav;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lista di valori numerici.
 */
public class NumberEntityDAO extends AbstractProgramEntityDAO {

	@Override
	public EntitySlice findById(ExecutionContext executionContext,EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, EntityOav oavId)
			throws Exception {
		// The raw value object is passed on unconverted, so a String "3.5" stays a String inside
		// the OAVs.
		return createEntitySlice(def, oavId.getValue());
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext,EntityContext entityContext, EntitySliceDefinition def, List<String> oavList,
			List<EntityOav> oavIds) throws Exception {
		// Requested ids are ignored; no numeric slices are listed.
		return new ArrayList<EntitySlice>().iterator();
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext,EntityContext entityContext, EntitySliceDefinition def, List<String> oavList)
			throws Exception {
		// With no stored numbers there is nothing to enumerate.
		return new ArrayList<EntitySlice>().iterator();
	}

	/**
	 * For a value of 42, the code is "42" and both the CODE and DESCRIPTION OAVs hold 42. For
	 * null, the code is "0" and both OAVs hold the Integer 0, so a missing value looks the same as
	 * zero.
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition classDefinition, Object number) throws Exception {
		EntitySlice slice = new EntitySlice();

		slice.setCode((number != null) ? number.toString() : "0");
		slice.getOavs().put(GeneralOav.CODE.getOavName(),
				new EntityOav(classDefinition.getType(), classDefinition.getParameter(), (number != null) ? number : 0));
		// The description is the number itself, not a text label.
		slice.getOavs().put(GeneralOav.DESCRIPTION.getOavName(), new EntityOav((number != null) ? number : 0));

		return slice;
	}

	@Override
	public void close() throws Exception {
		// Nothing to close
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntitySlice slice) throws Exception {
		// Numbers are derived from the requested value, so writes are refused.
		throw new Exception("Creation of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntitySlice slice) throws Exception {
		throw new Exception("Updating of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav idOav) throws Exception {
		throw new Exception("Deletion of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	/**
	 * No range or type check is done, so any value is accepted.
	 */
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav oav) throws Exception {
		// Check non implemented
	}

}
