/*
 * Exposes the annotated service methods of the com.telbetix.kokos.service package as read-only
 * entity slices. find lists that package's classes through getClassesFromResource and keeps those
 * carrying DocsService. Each of their methods carrying both ServiceMethod and DocsServiceMethod
 * becomes one slice through getDocsServiceMethodSlice. findById loads one class from the first
 * segment of a "service/function" id and returns the first such method whose function matches.
 * Slices are rebuilt by reflection on every call, and create, update, delete and findMany always
 * throw.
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
import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Stream;

public class ServiceMethodEntityDAO extends AbstractProgramEntityDAO {

	// cercare metodo dentro alla classe
	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList,
			EntityOav oavId) throws Exception {
		// The id has the form "service/function"; the first segment names the class looked up in
		// com.telbetix.kokos.service. An id without a slash makes the later index 1 throw
		// ArrayIndexOutOfBoundsException rather than return null.
		String serviceName = oavId.getValue().toString().split("/")[0];

		// getClass keeps only the text after the last dot, so a bare name such as "Foo" loads
		// com.telbetix.kokos.service.Foo. A class that cannot be found surfaces as a plain
		// Exception, not as a null result.
		Class<?> claz = getClass(serviceName, "com.telbetix.kokos.service");
		if (claz.isAnnotationPresent(DocsService.class)) {
			// getDeclaredMethods includes private methods but not inherited ones, and its order is
			// not specified. When two methods declare the same function, which one is returned is
			// therefore not fixed.
			for (Method method : claz.getDeclaredMethods()) {
				if (method.isAnnotationPresent(ServiceMethod.class) && method.isAnnotationPresent(DocsServiceMethod.class)) {
					DocsServiceMethod docsServiceMethod = method.getAnnotation(DocsServiceMethod.class);
					String methodName = docsServiceMethod.function();
					// The second id segment is compared with the annotation's function value, not
					// with the Java method name.
					if (methodName.equals(oavId.getValue().toString().split("/")[1])) {
						return getDocsServiceMethodSlice(docsServiceMethod, serviceName);
					}
				}
			}
		}
		// Null when the class lacks DocsService or when no annotated method has the requested
		// function.
		return null;
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			List<String> oavList, List<EntityOav> oavIds) throws Exception {
		// Lookup of several ids at once always fails for this entity.
		throw new Exception("FindMany for " + def.getType() + def.getParameter() + " is not impemented");
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList)
			throws Exception {
		// Only the first filter is read later. With no filters, every class file of the package is
		// loaded.
		List<FilterModel> filters = entityContext.getFilters();
		// Leggere le classi presenti dentro com.telbetix.kokos.service per estrarre i metodi con le relative annotation
		Set<Class<?>> classes = getClassesFromResource("com.telbetix.kokos.service", filters);
		List<EntitySlice> slices = new ArrayList<>();
		for (Class<?> claz : classes) {
			if (claz != null && claz.isAnnotationPresent(DocsService.class)) {
				// The service segment of each slice comes from DocsService.name(). findById
				// instead loads the class using the id's first segment as a class name, so an id
				// round-trips only when the two agree.
				String serviceName = claz.getAnnotation(DocsService.class).name();
				for (Method method : claz.getDeclaredMethods()) {
					if (method.isAnnotationPresent(ServiceMethod.class) && method.isAnnotationPresent(DocsServiceMethod.class)) {
						DocsServiceMethod docsServiceMethod = method.getAnnotation(DocsServiceMethod.class);
						slices.add(getDocsServiceMethodSlice(docsServiceMethod, serviceName));
					}
				}
			}
		}
		// Slices follow HashSet order class by class, so the listing order is not stable between
		// runs.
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
	 * Loads the direct entries of a package whose names end in .class, looked up through the class
	 * loader of EntityDAOUtils, and keeps all of them when filters is empty. Otherwise only the
	 * first filter counts: it must be a contains on G/10 whose value contains the file name
	 * without .class. For example, a value "FooService" keeps both Foo.class and FooService.class.
	 * Any other first filter yields an empty set.
	 */
	public static Set<Class<?>> getClassesFromResource(String packageName, List<FilterModel> filters) throws Exception {
		// Dots become slashes so the name can serve as a class-loader resource path:
		// com.telbetix.kokos.service becomes com/telbetix/kokos/service.
		String packageFolder = packageName.replaceAll("[.]", "/");
		Set<Class<?>> classes = new HashSet<>();
		URI resource = EntityDAOUtils.class.getClassLoader().getResource(packageFolder).toURI();
		Path packagePath = null;
		// Classes packaged in a jar are read through the jar file system, otherwise from the
		// package directory.
		if ("jar".equals(resource.getScheme())) {
			// getFileSystem fails when no file system is open yet for that jar URI. The catch then
			// creates one, which stays open so that later calls find it through getFileSystem.
			for (FileSystemProvider provider : FileSystemProvider.installedProviders()) {
				if (provider.getScheme().equalsIgnoreCase("jar")) {
					try {
						packagePath = provider.getFileSystem(resource).getPath(packageFolder);
					} catch (FileSystemNotFoundException e) {
						packagePath = provider.newFileSystem(resource, Collections.emptyMap()).getPath(packageFolder);
					}
				}
			}
		} else {
			packagePath = Paths.get(resource);
		}
		// Depth 1 visits the package folder itself and its direct entries only. The folder
		// relativizes to an empty name and is skipped by the .class test. Nested class files such
		// as Foo$Bar.class are included.
		Stream<Path> walk = Files.walk(packagePath, 1, new FileVisitOption[0]);
		for (Iterator<Path> it = walk.iterator(); it.hasNext();) {
			// Relativizing gives the same entry path whether packagePath lies in a jar or on disk,
			// for example com/telbetix/kokos/service/Foo.class.
			String entryPath = packageFolder + "/" + packagePath.relativize(it.next()).toString();
			if (entryPath.endsWith(".class")) {
				if (filters.isEmpty()) {
					classes.add(getClass(entryPath.replace('/', '.').replace(".class", ""), packageName));
				} else {
					if (filters.get(0).getOperator().equals(FilterModel.Operator.contains) && filters.get(0).getOav().equals("G/10")
							&& filters.get(0).getValue().toString().contains(entryPath.replace(packageFolder + "/", "").replace(".class", ""))) {
						classes.add(getClass(entryPath.replace('/', '.').replace(".class", ""), packageName));
					}
				}
			}
		}
		// Closing the stream releases the directory handle opened by Files.walk.
		walk.close();
		return classes;
	}

	/**
	 * "com.telbetix.kokos.service.Foo" and "Foo" both load com.telbetix.kokos.service.Foo. For the
	 * bare name, lastIndexOf returns -1 and substring(0) keeps it whole.
	 */
	private static Class getClass(String className, String packageName) throws Exception {
		try {
			return Class.forName(packageName + "." + className.substring(className.lastIndexOf('.') + 1));
		} catch (ClassNotFoundException e) {
			throw new Exception("Class " + className + " not found!");
		}
	}

	/**
	 * Builds one method slice with the code "service/function" and lists its documented parameters
	 * in I/11 as ids "service/function/param". That is the form the parameter DAO's findById
	 * splits on '/'.
	 */
	private static EntitySlice getDocsServiceMethodSlice(DocsServiceMethod docsServiceMethod, String serviceName) {
		EntitySlice slice = new EntitySlice();
		String methodName = docsServiceMethod.function();

		slice.setCode(serviceName + "/" + methodName);
		// G/10 carries the same id with the extra values V3 and ASE. G/12 to G/14 hold the
		// function name, description and component.
		slice.getOavs().put("G/10", new EntityOav("V3", "ASE", serviceName + "/" + methodName));
		slice.getOavs().put("G/12", new EntityOav(methodName));
		slice.getOavs().put("G/13", new EntityOav(docsServiceMethod.description()));
		slice.getOavs().put("G/14", new EntityOav(docsServiceMethod.component()));

		// Entries are joined with ';', so any ';' inside a parameter name is first turned into
		// ','. For obj1 "a;b" and one p entry "c" on Svc/fn, the joiner reads
		// "Svc/fn/a,b;Svc/fn/c".
		StringJoiner funParams = new StringJoiner(";");
		// obj1 to obj6 are added in order and skipped when their param is empty. The p and input
		// entries follow with no such check.
		if (!docsServiceMethod.obj1().param().equals("")) {
			funParams.add(serviceName + "/" + methodName + "/" + docsServiceMethod.obj1().param().replace(';', ','));
		}
		if (!docsServiceMethod.obj2().param().equals("")) {
			funParams.add(serviceName + "/" + methodName + "/" + docsServiceMethod.obj2().param().replace(';', ','));
		}
		if (!docsServiceMethod.obj3().param().equals("")) {
			funParams.add(serviceName + "/" + methodName + "/" + docsServiceMethod.obj3().param().replace(';', ','));
		}
		if (!docsServiceMethod.obj4().param().equals("")) {
			funParams.add(serviceName + "/" + methodName + "/" + docsServiceMethod.obj4().param().replace(';', ','));
		}
		if (!docsServiceMethod.obj5().param().equals("")) {
			funParams.add(serviceName + "/" + methodName + "/" + docsServiceMethod.obj5().param().replace(';', ','));
		}
		if (!docsServiceMethod.obj6().param().equals("")) {
			funParams.add(serviceName + "/" + methodName + "/" + docsServiceMethod.obj6().param().replace(';', ','));
		}
		for (DocsServiceParam param : docsServiceMethod.p()) {
			funParams.add(serviceName + "/" + methodName + "/" + param.param().replace(';', ','));
		}
		for (DocsServiceParam param : docsServiceMethod.input()) {
			funParams.add(serviceName + "/" + methodName + "/" + param.param().replace(';', ','));
		}
		// The StringJoiner object itself is stored, not its string form.
		slice.getOavs().put("I/11", new EntityOav("JL", "REF", funParams));
		return slice;
	}
}
