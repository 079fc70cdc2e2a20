/*
 * Keeps transformation rules in a static map keyed by code, filled by scanning the rules package
 * for concrete J7Transformation classes and building each through its no-argument constructor.
 * Every lookup first makes sure that scan has run, using double-checked locking so it happens once
 * per class lifetime.
 */
package com.telbetix.kokos.service.j7.rules;

import com.telbetix.kokos.service.j7.J7FileType;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.reflections.Reflections;

/**
 * Registry for J7 transformations.
 */
public class J7TransformationRegistry {

    private static final Map<String, J7Transformation> rules = new ConcurrentHashMap<>();
    /**
     * Volatile so a thread that reads true also sees the rules put into the map before the flag
     * was set.
     */
    private static volatile boolean initialized = false;

    private static void ensureInitialized() {
        if (!initialized) {
            synchronized (J7TransformationRegistry.class) {
                // Rechecked inside the lock so two threads that both saw false do not both scan.
                if (!initialized) {
                    autoRegisterAll();
                    initialized = true;
                }
            }
        }
    }

    public static void autoRegisterAll() {
        Reflections reflections = new Reflections("com.telbetix.kokos.service.j7.rules");
        for (Class<? extends J7Transformation> clazz : reflections.getSubTypesOf(J7Transformation.class)) {
            // Interfaces and abstract bases such as AbstractJ7Transformation cannot be
            // instantiated, so they are skipped.
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                continue;
            }
            try {
                J7Transformation rule = clazz.getDeclaredConstructor().newInstance();
                register(rule);
            } catch (Exception e) {
                System.err.println("Error registering transformation: " + clazz.getName());
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers a transformation.
     */
    public static void register(J7Transformation rule) {
        // Keying by code means a rule with a code already present replaces the earlier rule.
        rules.put(rule.getCode(), rule);
    }

    /**
     * Finds a specific transformation by its code.
     */
    public static Optional<J7Transformation> findByCode(String code) {
        ensureInitialized();
        return Optional.ofNullable(rules.get(code));
    }

    /**
     * Finds all transformations that match the source/target pair.
     * A null source or target type on a transformation acts as a wildcard.
     */
    public static List<J7Transformation> findRules(J7FileType source, J7FileType target) {
        ensureInitialized();
        // Results follow the map's iteration order, not registration order, so when several rules
        // match, which one comes first is not fixed.
        return rules.values().stream()
            .filter(r -> (r.getSourceType() == null || r.getSourceType() == source) &&
                         (r.getTargetType() == null || r.getTargetType() == target))
            .collect(Collectors.toList());
    }

    /**
     * Gets all registered transformations.
     */
    public static List<J7Transformation> getAllRules() {
        ensureInitialized();
        // Returns a copy, so changing the list does not change the registry.
        return new ArrayList<>(rules.values());
    }
}
