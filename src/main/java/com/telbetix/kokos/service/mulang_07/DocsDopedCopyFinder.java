/*
 * Discovers doped copies by scanning every classpath root that contains the base package path,
 * whether it is a directory or a jar. Each class found there is loaded and kept if it carries
 * DocsDopedCopy. Class names are then grouped by the annotation's copy value into Copy objects in
 * discovery order. The result is held in a static list filled on the first findAll that finds
 * something, and findByCopyName searches that same list.
 */
package com.telbetix.kokos.service.mulang_07;

import com.telbetix.kokos.model.Copy;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds classes annotated with DocsDopedCopy under com.telbetix.kokos and groups them by their copy
 * name.
 */
public class DocsDopedCopyFinder {

    /**
     * Both the directory walk and the jar filter start from this package, so annotated classes
     * outside it are never found.
     */
    private static final String BASE_PACKAGE = "com.telbetix.kokos";
    private static final String BASE_PACKAGE_PATH =
            BASE_PACKAGE.replace('.', '/');

    /**
     * Shared by every caller and returned directly rather than copied.
     */
    private static final List<Copy> cachedCopies =
            new ArrayList<>();

    private DocsDopedCopyFinder() {
    }

    /**
     * Because names are grouped, at most one copy matches. A null name matches none, since equals
     * is called on the stored name.
     */
    public static Optional<Copy> findByCopyName(String copyName) {
        List<Copy> copies = findAll();
        return copies.stream()
                .filter(copy -> copy.getName().equals(copyName))
                .findFirst();
    }

    public static List<Copy> findAll() {
        // The cache counts as filled only when it is non-empty, so a scan that finds no annotated
        // class is repeated on every call.
        if (!cachedCopies.isEmpty()) {
            return cachedCopies;
        }

        // LinkedHashMap keeps copies in the order their first class was found, which follows
        // classpath and file listing order.
        Map<String, List<String>> fqnsByName =
                new LinkedHashMap<>();

        List<Class<?>> copyClasses =
                scanForClasses(clazz ->
                        clazz.getAnnotation(DocsDopedCopy.class) != null);

        // Classes annotated with the same copy value, for example two with copy Ab, end up in one
        // Copy named Ab listing both class names.
        copyClasses.forEach(clazz -> {
            String name =
                    clazz.getAnnotation(DocsDopedCopy.class).copy();

            fqnsByName
                    .computeIfAbsent(name, k -> new ArrayList<>())
                    .add(clazz.getName());
        });

        fqnsByName.forEach((name, fqns) -> {
            Copy copy = Copy.Builder.builder()
                    .name(name)
                    .fullyQualifiedClassNames(fqns)
                    .build();
            cachedCopies.add(copy);
        });

        return cachedCopies;
    }

    private static List<Class<?>> scanForClasses(
            Predicate<Class<?>> filter) {

        List<Class<?>> result = new ArrayList<>();
        // The context class loader supplies both the resource URLs and the class loading, so only
        // classes visible to it are scanned.
        ClassLoader classLoader =
                Thread.currentThread().getContextClassLoader();

        try {
            Enumeration<URL> resources =
                    classLoader.getResources(BASE_PACKAGE_PATH);

            // Each classpath root containing the package path yields its own resource, so a
            // package spread over several directories and jars is covered.
            while (resources.hasMoreElements()) {
                scanResource(resources.nextElement(),
                        BASE_PACKAGE, filter, result, classLoader);
            }
        } catch (IOException e) {
            // An IOException while listing or opening resources stops the scan as an unchecked
            // exception.
            throw new RuntimeException(
                    "Failed to scan classpath for @DocsDopedCopy", e);
        }

        return result;
    }

    private static void scanResource(
            URL resource,
            String packageName,
            Predicate<Class<?>> filter,
            List<Class<?>> result,
            ClassLoader classLoader) throws IOException {

        // Protocols other than file and jar are skipped.
        if ("file".equals(resource.getProtocol())) {
            // The URL path is decoded so that directories with escaped characters, such as spaces,
            // resolve to real files.
            File dir = new File(
                    URLDecoder.decode(resource.getFile(),
                            StandardCharsets.UTF_8));
            scanDirectory(dir, packageName,
                    filter, result, classLoader);

        } else if ("jar".equals(resource.getProtocol())) {
            JarURLConnection jarConn =
                    (JarURLConnection) resource.openConnection();

            try (JarFile jarFile = jarConn.getJarFile()) {
                scanJar(jarFile, filter, result, classLoader);
            }
        }
    }

    private static void scanDirectory(
            File dir,
            String packageName,
            Predicate<Class<?>> filter,
            List<Class<?>> result,
            ClassLoader classLoader) {

        // A missing directory or an unreadable listing ends this branch quietly.
        if (!dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // Package names grow with each directory level: a Foo.class in the x subdirectory
                // becomes com.telbetix.kokos.x.Foo.
                scanDirectory(file,
                        packageName + "." + file.getName(),
                        filter, result, classLoader);
            } else if (file.getName().endsWith(".class")) {
                String className =
                        packageName + "." +
                                file.getName().replace(".class", "");
                checkClass(className, filter, result, classLoader);
            }
        }
    }

    private static void scanJar(
            JarFile jarFile,
            Predicate<Class<?>> filter,
            List<Class<?>> result,
            ClassLoader classLoader) {

        Enumeration<JarEntry> entries = jarFile.entries();

        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();

            // The whole jar is enumerated, so this prefix test is what limits the scan to classes
            // under the base path.
            if (entry.isDirectory()
                    || !name.startsWith(BASE_PACKAGE_PATH)
                    || !name.endsWith(".class")) {
                continue;
            }

            // The entry com/telbetix/kokos/a/B.class becomes com.telbetix.kokos.a.B, and nested
            // classes keep their $ form, which loadClass accepts as a binary name.
            String className = name
                    .replace('/', '.')
                    .replace(".class", "");

            checkClass(className, filter, result, classLoader);
        }
    }

    private static void checkClass(
            String className,
            Predicate<Class<?>> filter,
            List<Class<?>> result,
            ClassLoader classLoader) {

        try {
            // loadClass loads the class without initialising it. Catching LinkageError keeps one
            // class with missing dependencies from aborting the whole scan.
            Class<?> clazz =
                    classLoader.loadClass(className);

            if (filter.test(clazz)) {
                result.add(clazz);
            }
        } catch (ClassNotFoundException ignored) {
            // classes that cannot be loaded are skipped
        } catch (LinkageError ignored) {
            // classes that cannot be linked are skipped
        }
    }
}
