/*
 * Loads the classes found directly in a package, whether the package lies in a directory or inside
 * a jar. getClassesFromResource turns the package name into a resource folder and opens a path to
 * it, through the jar file system provider for jar URIs. It lists the folder's entries and hands
 * each .class entry to getClass, which loads the class from the package name plus the simple name.
 */
package com.telbetix.kokos.entities.utils;

import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

public class EntityDAOUtils {
	public static Class getClass(String className, String packageName) throws Exception {
		try {
			// Keeps only the text after the last dot: entry com/a/Foo.class becomes com.a.Foo,
			// then Foo, then packageName.Foo.
			return (Class.forName(packageName + "."
					+ className.substring(className.lastIndexOf('.') + 1)));
		} catch (ClassNotFoundException e) {
			throw (new Exception("Class " + packageName + "."
					+ className.substring(className.lastIndexOf('.') + 1) + " not found!"));
		}
	}
	
	public static Set<Class<?>> getClassesFromResource (String packageName) throws Exception {
		String packageFolder = packageName.replaceAll("[.]", "/");
		Set<Class<?>> classes = new HashSet<>();
		URI resource=EntityDAOUtils.class.getClassLoader().getResource(packageFolder).toURI();
		Path packagePath = null;
		if("jar".equals(resource.getScheme())) {
			for(FileSystemProvider provider:FileSystemProvider.installedProviders()) {
				if(provider.getScheme().equalsIgnoreCase("jar")) {
					try {
						packagePath= provider.getFileSystem(resource).getPath(packageFolder);
					} catch(FileSystemNotFoundException e) {
						packagePath = provider.newFileSystem(resource,Collections.emptyMap()).getPath(packageFolder);
					}
				}
			}
		} else {
			packagePath = Paths.get(resource);
		}
		// Depth 1 covers only the folder's immediate entries, so classes in subpackages are
		// skipped.
		Stream<Path> walk = Files.walk(packagePath, 1);
		for (Iterator<Path> it = walk.iterator(); it.hasNext();){
		    String entryPath = it.next().toString();
		    if(entryPath.endsWith(".class")) {
		    	classes.add(getClass(entryPath.replace('/', '.').replace(".class", ""), packageName));
		    }
		}
		walk.close();
		
		return classes;
	}
}
