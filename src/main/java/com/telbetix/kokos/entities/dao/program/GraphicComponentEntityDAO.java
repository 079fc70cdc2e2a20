/*
 * Serves a fixed catalogue of graphic-component codes as read-only entity slices. The nested enum
 * is the only data source. Lookups by id match a constant name exactly, listing walks every
 * constant, and both paths go through createEntitySlice, so every slice has the same shape: a code
 * plus CODE and DESCRIPTION OAVs. Create, update and delete always throw, check accepts anything,
 * and the class holds no state.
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
 * I codici delle componenti grafiche.
 */
public class GraphicComponentEntityDAO extends AbstractProgramEntityDAO {

	/**
	 * Each constant's name is the code exposed to callers and its string is the description. RDS,
	 * UNK, WUP, SVF and FIS carry an empty description, which flows unchanged into the DESCRIPTION
	 * OAV.
	 */
	private enum GraphicComponent {
		EXD("Object view"), TRE("Tree"), ACC("Accordion"), EXB("Data Table"), PGB("Progress bar"), BTN("Button list"),
		LAB("Label"), EXA("Chart"), IMG("Image"), IML("Image list"), GEO("Geolocation"), DYN("Dynamic section"),
		INP("Input panel"), HTM("Browser"), EML("Email reader"), RDS(""), UNK(""), WUP(""), FBK("Feedback"),
		ACT("Virtual action"), INT("Internal service"), CAL("Calendar"), SPL("Search bar"), BOX("Box list"),
		GAU("Gauge"), SEM("Traffic light"), G53("PDF printer"), IMD("Dynamic image"), OPN("Open"),
		EXC("Excel sheet"), REP("Report"), EXU("Editable data table"), PAY("Paypal"), EMU("Emulation 5250"),
		FLU("Function flow"), EDT("Editor"), SVF(""), TML("Timeline"), FLD("Field"), OUT("Output panel"),
		GNT("Gantt"), MIN("Mindmap"), TCL("Tag cloud"), SHE("Spread sheet"), IFL("Interactive flow"),
		OGN("Family tree"), HTR("Horizontal tree"), PDF("PDF viewer"), CDE("Code editor"), TMP("Tree map"),
		CAM("Camera"), JSO("JSON"), ATM("Activity timeline"), KNO("Knob"), LIN("Line"), PAT("Path"),
		MSS("Message"), CND("Countdown"), FIS(""), TED("Text editor"), DSH("Dash"), PLN("Planner"),
		FLT("Filter"), FOR("New input panel");

		private String description;

		private GraphicComponent(String description) {
			this.description = description;
		}

		/**
		 * A linear scan with a case-sensitive name comparison: "EXD" matches but "exd" gives null.
		 * A null code also gives null, because equals never matches null.
		 */
		public static GraphicComponent getFromCode(String code) {
			for (GraphicComponent c : GraphicComponent.values()) {
				if (c.name().equals(code)) {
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
		// The code is the string form of the id value. An unknown code raises an exception rather
		// than returning a null slice.
		GraphicComponent gc = GraphicComponent.getFromCode(oavId.getValue().toString());
		if (gc != null) {
			return createEntitySlice(def, gc);
		} else {
			// Type and parameter are joined with no separator before the code, so type "T",
			// parameter "P" and code "XYZ" give "TP XYZ not exist".
			throw new Exception(def.getType() + def.getParameter() + " " + oavId.getValue().toString() + " not exist");
		}
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception {
		List<EntitySlice> slices = new ArrayList<>();
		// Slices follow the order of oavIds, and a repeated code yields a repeated slice. An empty
		// list yields an empty iterator, and the first unknown code aborts the whole call, so no
		// partial list is returned.
		for (EntityOav oav : oavIds) {
			GraphicComponent gc = GraphicComponent.getFromCode(oav.getValue().toString());
			if (gc != null) {
				slices.add(createEntitySlice(def, gc));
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
		// oavList is not consulted; every constant becomes a full slice, in declaration order.
		for (GraphicComponent gc : GraphicComponent.values()) {
			slices.add(createEntitySlice(def, gc));
		}
		return slices.iterator();
	}

	/**
	 * Builds a new slice on each call. The slice code and the CODE OAV value are both the constant
	 * name, and the CODE OAV also carries the definition's type and parameter.
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition classDefinition, GraphicComponent instance)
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
	 * The catalogue lives only in the enum, so writes are refused outright.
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
	 * check never rejects a value, even a code that getFromCode would not find.
	 */
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav oav) throws Exception {
		// Check non implemented
	}

}
