/*
 * Exposes each documented parameter of the annotated service methods in com.telbetix.kokos.service
 * as a read-only entity slice with the id "service/function/param". find walks every class
 * returned by EntityDAOUtils.getClassesFromResource and keeps methods carrying both ServiceMethod
 * and DocsServiceMethod. For each such method, getDocsServiceParams emits one slice per obj1 to
 * obj6, p and input parameter, while findById reaches the single parameter named by the id. Both
 * paths build slices through createServiceParamEntitySlice and then tag I/11 with the slot the
 * parameter came from. Write operations and findMany always throw.
 */
package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.utils.EntityDAOUtils;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ServiceParamEntityDAO extends AbstractProgramEntityDAO {

	/**
	 * These are the labels stored in I/11 to record which annotation slot a parameter was read
	 * from. obj1 to obj6 map to OBJ1 to OBJ6, the p array to P and the input array to INPUT.
	 */
	private static final String OBJ1 = "Object 1";
	private static final String OBJ2 = "Object 2";
	private static final String OBJ3 = "Object 3";
	private static final String OBJ4 = "Object 4";
	private static final String OBJ5 = "Object 5";
	private static final String OBJ6 = "Object 6";
	private static final String P = "P";
	private static final String INPUT = "INPUT";

	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList,
			EntityOav oavId) throws Exception {
		// The id is split on '/': the first segment is the class name, the second the function and
		// the third the parameter. An id with fewer segments throws ArrayIndexOutOfBoundsException
		// once a missing index is read.
		String serviceName = oavId.getValue().toString().split("/")[0];
		Class<?> claz = EntityDAOUtils.getClass(serviceName, "com.telbetix.kokos.service");
		if (claz.isAnnotationPresent(DocsService.class)) {
			for (Method method : claz.getDeclaredMethods()) {
				if (method.isAnnotationPresent(ServiceMethod.class) && method.isAnnotationPresent(DocsServiceMethod.class)) {
					DocsServiceMethod docsServiceMethod = method.getAnnotation(DocsServiceMethod.class);
					String methodName = docsServiceMethod.function();
					// The function is matched against the annotation value, not against the Java
					// method name.
					if (methodName.equals(oavId.getValue().toString().split("/")[1])) {
						// The third segment is compared with the raw param value, not with the
						// ';'-to-',' form used in slice codes.
						String paramName = oavId.getValue().toString().split("/")[2];
						// Slots are tried in a fixed order, obj1 to obj6, then p, then input, and
						// the first equal name wins. A name used in two slots therefore always
						// resolves to the earlier one.
						if (docsServiceMethod.obj1().param().equals(paramName)) {
							EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj1(), serviceName, methodName);
							slice.getOavs().put("I/11", new EntityOav(OBJ1));
							return slice;
						} else if (docsServiceMethod.obj2().param().equals(paramName)) {
							EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj2(), serviceName, methodName);
							slice.getOavs().put("I/11", new EntityOav(OBJ2));
							return slice;
						} else if (docsServiceMethod.obj3().param().equals(paramName)) {
							EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj3(), serviceName, methodName);
							slice.getOavs().put("I/11", new EntityOav(OBJ3));
							return slice;
						} else if (docsServiceMethod.obj4().param().equals(paramName)) {
							EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj4(), serviceName, methodName);
							slice.getOavs().put("I/11", new EntityOav(OBJ4));
							return slice;
						} else if (docsServiceMethod.obj5().param().equals(paramName)) {
							EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj5(), serviceName, methodName);
							slice.getOavs().put("I/11", new EntityOav(OBJ5));
							return slice;
						} else if (docsServiceMethod.obj6().param().equals(paramName)) {
							EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj6(), serviceName, methodName);
							slice.getOavs().put("I/11", new EntityOav(OBJ6));
							return slice;
						} else {
							// Reached only when no obj slot matches. If neither array matches
							// either, the search goes on with the next method of the class.
							for (DocsServiceParam param : docsServiceMethod.p()) {
								if (param.param().equals(paramName)) {
									EntitySlice slice = createServiceParamEntitySlice(param, serviceName, methodName);
									slice.getOavs().put("I/11", new EntityOav(P));
									return slice;
								}
							}
							for (DocsServiceParam param : docsServiceMethod.input()) {
								if (param.param().equals(paramName)) {
									EntitySlice slice = createServiceParamEntitySlice(param, serviceName, methodName);
									slice.getOavs().put("I/11", new EntityOav(INPUT));
									return slice;
								}
							}
						}
					}
				}
			}
		}
		// Null when the class lacks DocsService or when no method and parameter match.
		return null;
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			List<String> oavList, List<EntityOav> oavIds) throws Exception {
		throw new Exception("FindMany for " + def.getType() + def.getParameter() + " is not impemented");
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList)
			throws Exception {
		List<FilterModel> filters = entityContext.getFilters();
		// Here the class list is not filtered. Filtering happens per method below.
		Set<Class<?>> classes = EntityDAOUtils.getClassesFromResource("com.telbetix.kokos.service");

		List<EntitySlice> slices = new ArrayList<>();
		for (Class<?> claz : classes) {
			// Ottenere il nome del servizio e i suoi metodi
			if (claz.isAnnotationPresent(DocsService.class)) {
				String serviceName = claz.getAnnotation(DocsService.class).name();
				for (Method method : claz.getDeclaredMethods()) {
					if (method.isAnnotationPresent(ServiceMethod.class) && method.isAnnotationPresent(DocsServiceMethod.class)) {
						DocsServiceMethod docsServiceMethod = method.getAnnotation(DocsServiceMethod.class);
						String methodName = docsServiceMethod.function();

						// Recuperare tutti i parametri del metodo
						if (filters.isEmpty()) {
							// With no filters, every documented parameter of every method is
							// listed.
							getDocsServiceParams(docsServiceMethod, serviceName, methodName, slices);
						} else {

							// Only the first filter is read: it must be a contains on G/10 whose
							// value contains "service/function". A value "Svc/fnBulk" therefore
							// also keeps the parameters of Svc/fn. Any other first filter drops
							// every method.
							if (filters.get(0).getOperator().equals(FilterModel.Operator.contains) && filters.get(0).getOav().equals("G/10")
									&& filters.get(0).getValue().toString().contains(serviceName + "/" + methodName)) {
								getDocsServiceParams(docsServiceMethod, serviceName, methodName, slices);
							}
						}
					}
				}
			}
		}
		// Order follows the unordered class set, then reflective method order, then slot order.
		return slices.iterator();
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice)
			throws Exception {
		// The entity is read-only, so creation always fails.
		throw new Exception("Creation of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception {
		// Updates always fail for the same reason.
		throw new Exception("Updating of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav idOav) throws Exception {
		// Deletion always fails as well.
		throw new Exception("Deleting of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	/**
	 * No validation is done, and any value passes.
	 */
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav oav) throws Exception {
	}

	/**
	 * The DAO holds no resources of its own to release.
	 */
	@Override
	public void close() throws Exception {
	}

	/**
	 * Appends to the given list and returns that same list. It adds one slice per non-empty obj
	 * slot, then one per p and input entry, each tagged in I/11 with its slot label. For a method
	 * with obj1 "id" and input entries "a" and "b", three slices are added.
	 */
	private static List<EntitySlice> getDocsServiceParams(DocsServiceMethod docsServiceMethod, String serviceName, String methodName,
			List<EntitySlice> slices) {

		if (!docsServiceMethod.obj1().param().equals("")) {
			EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj1(), serviceName, methodName);
			slice.getOavs().put("I/11", new EntityOav(OBJ1));
			slices.add(slice);
		}
		if (!docsServiceMethod.obj2().param().equals("")) {
			EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj2(), serviceName, methodName);
			slice.getOavs().put("I/11", new EntityOav(OBJ2));
			slices.add(slice);
		}
		if (!docsServiceMethod.obj3().param().equals("")) {
			EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj3(), serviceName, methodName);
			slice.getOavs().put("I/11", new EntityOav(OBJ3));
			slices.add(slice);
		}
		if (!docsServiceMethod.obj4().param().equals("")) {
			EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj4(), serviceName, methodName);
			slice.getOavs().put("I/11", new EntityOav(OBJ4));
			slices.add(slice);
		}
		if (!docsServiceMethod.obj5().param().equals("")) {
			EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj5(), serviceName, methodName);
			slice.getOavs().put("I/11", new EntityOav(OBJ5));
			slices.add(slice);
		}
		if (!docsServiceMethod.obj6().param().equals("")) {
			EntitySlice slice = createServiceParamEntitySlice(docsServiceMethod.obj6(), serviceName, methodName);
			slice.getOavs().put("I/11", new EntityOav(OBJ6));
			slices.add(slice);
		}
		// Array entries are added even when their param is empty, unlike the obj slots.
		for (DocsServiceParam param : docsServiceMethod.p()) {
			EntitySlice slice = createServiceParamEntitySlice(param, serviceName, methodName);
			slice.getOavs().put("I/11", new EntityOav(P));
			slices.add(slice);
		}
		for (DocsServiceParam param : docsServiceMethod.input()) {
			EntitySlice slice = createServiceParamEntitySlice(param, serviceName, methodName);
			slice.getOavs().put("I/11", new EntityOav(INPUT));
			slices.add(slice);
		}
		return slices;
	}

	/**
	 * The code replaces ';' with ',' but G/10 and G/12 keep the raw name. For param "x;y" on
	 * Svc/fn, the code is "Svc/fn/x,y" while G/10 is "Svc/fn/x;y".
	 */
	private static EntitySlice createServiceParamEntitySlice(DocsServiceParam param, String serviceName, String methodName) {
		EntitySlice slice = new EntitySlice();
		slice.setCode(serviceName + "/" + methodName + "/" + param.param().replace(';', ','));
		slice.getOavs().put("G/10", new EntityOav(serviceName + "/" + methodName + "/" + param.param()));
		slice.getOavs().put("G/12", new EntityOav(param.param()));
		slice.getOavs().put("G/13", new EntityOav(param.description()));
		// The optional flag is boxed and stored together with the V2 and SI/NO values.
		slice.getOavs().put("G/14", new EntityOav("V2", "SI/NO", Boolean.valueOf(param.optional())));
		return slice;
	}
}
