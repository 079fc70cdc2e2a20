/*
 * Lists service classes found in the com.telbetix.kokos.service package that carry the DocsService
 * annotation, as read-only entity slices. findById resolves one class by the requested name, and
 * find scans every class from the package resource. Both build the same slice from the
 * annotation's name and description, plus the values of every declared method annotated with
 * ServiceMethod. findMany and all writes throw, and check accepts anything.
 */
package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.utils.EntityDAOUtils;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Servizi: prende tutte le classi del package com.telbetix.kokos.service annotate
 * con @DocsService.
 */
public class ServiceEntityDAO extends AbstractProgramEntityDAO {

	@Override
	public EntitySlice findById(ExecutionContext executionContext,EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, EntityOav oavId)
			throws Exception {
		EntitySlice slice;
		// The requested id's string form is resolved to a class within the service package through
		// EntityDAOUtils.
		Class<?> claz = EntityDAOUtils.getClass(oavId.getValue().toString(), "com.telbetix.kokos.service");
		// A class without DocsService yields null instead of an exception.
		if (claz.isAnnotationPresent(DocsService.class)) {
			slice = new EntitySlice();
			DocsService docsService = claz.getAnnotation(DocsService.class);
			// The annotation's name, not the class name, becomes the slice code and the "G/10"
			// value.
			slice.setCode(docsService.name());
			slice.getOavs().put("G/10",
					new EntityOav(def.getType(), def.getParameter(), docsService.name()));
			slice.getOavs().put("G/12", new EntityOav(docsService.description()));
			// For a service named "S" with annotated methods "a" and "b", this builds "S/a;S/b".
			// getDeclaredMethods returns methods in no particular order, so the order of the
			// entries can vary. With no annotated methods the joiner stays empty.
			StringJoiner funzMeth = new StringJoiner(";");
			for (Method method : claz.getDeclaredMethods()) {
				if (method.isAnnotationPresent(ServiceMethod.class)) {
					// Method values are joined with ";" with the service name prefix that find
					// adds, so the same service gives the same I/11 here as in the listing.
					funzMeth.add(docsService.name() + "/" + method.getAnnotation(ServiceMethod.class).value());
				}
			}
			// The StringJoiner object itself is stored in the OAV, not a String built from it.
			slice.getOavs().put("I/11", new EntityOav("JL", "FM", funzMeth));
			slice.getOavs().put("I/12", new EntityOav("V2", "SI/NO", true));
			return slice;
		}
		return null;
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext,EntityContext entityContext, EntitySliceDefinition def, List<String> oavList,
			List<EntityOav> oavIds) throws Exception {
		// Only single lookups and full listing are supported.
		throw new Exception("FindMany for " + def.getType() + def.getParameter() + " is not impemented");
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext,EntityContext entityContext, EntitySliceDefinition def, List<String> oavList)
			throws Exception {
		// Slices come back in the order the returned Set iterates.
		Set<Class<?>> classes = EntityDAOUtils.getClassesFromResource("com.telbetix.kokos.service");
		EntitySlice slice;
		List<EntitySlice> slices = new ArrayList<>();
		for (Class<?> claz : classes) {
			// Classes without DocsService are skipped silently, so the result can be smaller than
			// the set scanned, or empty.
			if (claz.isAnnotationPresent(DocsService.class)) {
				slice = new EntitySlice();
				DocsService docsService = claz.getAnnotation(DocsService.class);
				slice.setCode(docsService.name());
				slice.getOavs().put("G/10",
						new EntityOav(def.getType(), def.getParameter(), docsService.name()));
				slice.getOavs().put("G/12", new EntityOav(docsService.description()));
				StringJoiner funzMeth = new StringJoiner(";");
				for (Method method : claz.getDeclaredMethods()) {
					if (method.isAnnotationPresent(ServiceMethod.class)) {
						funzMeth.add(docsService.name() + "/" + method.getAnnotation(ServiceMethod.class).value());
					}
				}
				// These two OAVs are built exactly as in findById, so a service looks the same
				// whichever path produced it.
				slice.getOavs().put("I/11", new EntityOav("JL", "FM", funzMeth));
				slice.getOavs().put("I/12", new EntityOav("V2", "SI/NO", true));
				slices.add(slice);
			}
		}
		return slices.iterator();
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, EntitySlice slice) throws Exception {
		// Services come from annotated classes, so writes through this DAO are refused.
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
		throw new Exception("Deleting of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	/**
	 * No validation, so any service code passes.
	 */
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav oav) throws Exception {
		// Check non implemented
	}

	@Override
	public void close() throws Exception {
		// Nothing to close
	}
}
