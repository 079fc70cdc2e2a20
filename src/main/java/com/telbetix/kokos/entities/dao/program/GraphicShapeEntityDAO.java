/*
 * Serves the fixed set of graphic-shape codes as read-only entity slices built from the nested
 * enum. It mirrors the component catalogue, except that lookups ignore case: findById and findMany
 * resolve each requested code through getFromCode, find emits every constant, and
 * createEntitySlice builds each slice the same way. Writes always throw and check accepts
 * anything.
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
 * I codici delle 11 forme grafiche.
 */
public class GraphicShapeEntityDAO extends AbstractProgramEntityDAO {

	/**
	 * There are exactly 11 constants, and Blank, with an empty description, is the first one find
	 * returns. Constant names are mixed case, and that spelling is what slices expose.
	 */
	public enum GraphicShape {
		Blank(""), Acp("Autocomplete"), Aml("Multiple autocomplete"), Btn("Button"), Cal("Calendar"),
		Clp("Color picker"), Cmb("Combo"), Cml("Multiple combo"), Inr("Input number"), Itx("Input text"),
		Swt("Switch");

		private final String description;

		GraphicShape(final String description) {
			this.description = description;
		}

		/**
		 * equalsIgnoreCase makes "btn", "BTN" and "Btn" all resolve to Btn, and the slice built
		 * from it carries the canonical "Btn". A null code matches nothing and gives null.
		 */
		public static GraphicShape getFromCode(String code) {
			for (GraphicShape c : GraphicShape.values()) {
				if (c.name().equalsIgnoreCase(code)) {
					return c;
				}
			}
			return null;
		}

		public String getDescription() {
			return description;
		}
	}

	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception {
		// An unmatched code raises an exception naming type, parameter and the requested code.
		GraphicShape gs = GraphicShape.getFromCode(oavId.getValue().toString());
		if (gs != null) {
			return createEntitySlice(def, gs);
		} else {
			throw new Exception(def.getType() + def.getParameter() + " " + oavId.getValue().toString() + " not exist");
		}
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception {
		List<EntitySlice> slices = new ArrayList<>();
		// Output order follows oavIds and duplicates repeat. One unknown code throws before any
		// slice is returned.
		for (EntityOav oav : oavIds) {
			GraphicShape gs = GraphicShape.getFromCode(oav.getValue().toString());
			if (gs != null) {
				slices.add(createEntitySlice(def, gs));
			} else {
				throw new Exception(
						def.getType() + def.getParameter() + " " + oav.getValue().toString() + " not exist");
			}
		}
		return slices.iterator();
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList) throws Exception {
		List<EntitySlice> slices = new ArrayList<>();
		// All 11 constants are returned in declaration order, regardless of oavList.
		for (GraphicShape gs : GraphicShape.values()) {
			slices.add(createEntitySlice(def, gs));
		}
		return slices.iterator();
	}

	/**
	 * The slice code and the CODE OAV value use the constant name rather than the caller's
	 * spelling, so a lookup of "swt" yields code "Swt".
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition classDefinition, GraphicShape instance)
			throws Exception {
		EntitySlice slice = new EntitySlice();

		slice.setCode(instance.name());
		slice.getOavs().put(GeneralOav.CODE.getOavName(),
				new EntityOav(classDefinition.getType(), classDefinition.getParameter(), instance.name()));
		slice.getOavs().put(GeneralOav.DESCRIPTION.getOavName(), new EntityOav(instance.getDescription()));

		return slice;
	}

	@Override
	public void close() throws Exception {
		// Nothing to close
	}

	/**
	 * Creating, updating and deleting shapes is refused because the set is fixed in the enum.
	 */
	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, EntitySlice slice) throws Exception {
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
	 * No validation, so any value passes.
	 */
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav oav) throws Exception {
		// Check non implemented
	}
}
