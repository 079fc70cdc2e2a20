package com.telbetix.kokos.util.testgen;

import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.rpgle.util.DataStructHelper;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.ArrayType;
import com.telbetix.rpgparser.interpreter.ArrayValue;
import com.telbetix.rpgparser.interpreter.CoercingKt;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.DataStructureType;
import com.telbetix.rpgparser.interpreter.StringType;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.UnlimitedStringType;
import com.telbetix.rpgparser.interpreter.Value;

import java.nio.file.Paths;
import java.util.LinkedHashMap;

/**
 * Provides utility methods to process test values and setup the test environment.
 */
public class GeneratedTestHelper {

    /**
     * Record for holding type and value of a resolved variable.
     * Used to store the type and value of a variable, facilitating the coercion of strings representing
     * values into their corresponding types during a simulation test.
     */
    private record ResolvedVariableData(Type type, Value value){
    }

    /**
     * Processes raw test values from strings and converts them to the given Type object.
     * 
     * @param raw The raw string value to process.
     * @param type The Type object to which the string value should be coerced.
     * @return The processed Value object corresponding to the provided Type.
     */
    public static Value processValue(StringValue raw, Type type) {
        // String types keep the raw value, the other ones are coerced
        if (type instanceof StringType){
            // Fixed-length strings pass through as they are; only other types go through coercion.
            return raw;
        }
        if (type instanceof UnlimitedStringType) {
            return raw.asUnlimitedString();
        }
        return CoercingKt.coerce(raw, type);
    }

    /**
     * Path is relative to user.dir, so tests must run with the project root as working directory.
     */
    public static App buildStandardEnvironment() {
        App env = new App();
        // Initialize a set for the kokos sources
        LinkedHashMap<String, SourceLibrary> libraries = new LinkedHashMap<>();
        // Initialize the standard kokos library entry
        SourceLibrary stdLib = new SourceLibrary();
        // Assign the path from working directory of the project.
        stdLib.setPath(Paths.get(
            System.getProperty("user.dir"),
            "src",
            "test",
            "resources",
            "libraries",
            "std"
        ));
        // Defines the library as a kokos source
        libraries.put("kokos-dsl-master", stdLib);
        // Finally, initialize the environment and insert 'em.
        // Any exception is wrapped into a RuntimeException
        try {
            // Data sources are loaded from the same map that is set as libraries below, so both
            // see the single std library.
            env.setDataSources(DataSourceConfigurationManager.load(libraries));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        env.setLibraries(libraries);
        return env;
    }

    /**
     * The path needs at least two parts, the last being a field name or an index; "P" alone also
     * treats P as the leaf, inside P itself.
     */
    public static void setResolvedValue(RpgProgramHelper helper, RpgProgramHelper.ProgramEntry entry, String path, String value) {
        // Split the path in single param name.
        var parts = path.split("\\.");
        // Resolve the data of the container, get its type and value
        ResolvedVariableData containerData = getResolvedContainerData(helper, entry, parts);
        // Resolve its type and value
        Type containerType = containerData.type();
        Value containerValue = containerData.value();
        // The key defined
        var leafParam = parts[parts.length - 1];
        // Analyze the container type given the one of the leaf specified by the path.
        switch (containerType){
            // The value is stored through the helper with no coerce step, so the resolved value
            // must already be a DataStructValue or the cast fails.
            case DataStructureType dataStructureType -> {
                DataStructValue ds = (DataStructValue) containerValue;
                DataStructHelper dsHelper = helper.newDataStructHelper(ds);
                // Gets its leaf type
                var elementType = dsHelper.getType(leafParam);
                // Wraps the value as a StringValue object to be coerced
                var rawValue = new StringValue(value, false);
                // Gets the coerced value element of the right type
                var coercedValue = CoercingKt.coerce(rawValue, elementType);
                // Put the value given the resolved element
                dsHelper.setValue(leafParam, coercedValue);
            }
            // Indexes are parsed as given, with no shift; the element API decides whether they
            // start at 0 or 1.
            case ArrayType arrayType -> {
                ArrayValue array = (ArrayValue) containerValue;
                // Gets the element since for sure is an array
                var index = Integer.parseInt(leafParam);
                // Gets the inner element type
                var elementType = array.getElementType();
                // Wraps the value as a StringValue object to be coerced
                var rawValue = new StringValue(value, false);
                // Gets the coerced value element of the right type
                var coercedValue = CoercingKt.coerce(rawValue, elementType);
                array.setElement(index, coercedValue);
            }
            // Reached when the element before the leaf is neither a structure nor an array.
            default ->
                // In this case, the operation would be void as a non-container leaf cannot be set; for now,
                // it will throw an exception.
                throw new IllegalStateException("Unexpected leaf for key %s in path %s".formatted(leafParam, path));
        }
    }

    /**
     * Read-only counterpart of setResolvedValue; the same path rules apply.
     */
    public static Value getResolvedValue(RpgProgramHelper helper, RpgProgramHelper.ProgramEntry entry, String path){
        // Split the path into single param name.
        var parts = path.split("\\.");
        // Resolve the data of the container, get its type and value
        ResolvedVariableData containerData = getResolvedContainerData(helper, entry, parts);
        // Resolve its type and value
        Type containerType = containerData.type();
        Value containerValue = containerData.value();
        // The key defined
        var leafParam = parts[parts.length - 1];
        Value value;
        // Analyze the container type given the one of the leaf specified by the path.
        switch (containerType){
            case DataStructureType dsType -> {
                // The container is coerced before the cast, so a value of another representation
                // is accepted when reading, unlike in setResolvedValue.
                var ds = (DataStructValue) CoercingKt.coerce(containerValue, dsType);
                DataStructHelper dsHelper = helper.newDataStructHelper(ds);
                value = dsHelper.getValue(leafParam);
            }
            case ArrayType arrayType -> {
                var array = (ArrayValue) CoercingKt.coerce(containerValue, arrayType);
                // A non-numeric segment throws NumberFormatException, not IllegalStateException.
                int index = Integer.parseInt(leafParam);
                value = array.getElement(index);
            }
            default ->
              // A non-container type cannot hold the leaf, so it will throw an exception.
              throw new IllegalStateException("Unexpected leaf for key %s in path %s".formatted(leafParam, path));
        }
        return value;
    }

    /**
     * Resolves the data of the variable specified by the given path parts, initializing and returning the type
     * and value as a ResolvedVariableData record.
     * @param helper The RpgProgramHelper instance to facilitate resolution of program parameters.
     * @param entry The ProgramEntry instance of the program in which the variable is defined.
     * @param parts The specific path to retrieve the data from, obtained via String.split. Expected format is:<br>
     *              {@code <paramName> [ .<value> | . <structValue> ]+}
     * @return The ResolvedVariableData object containing the resolved type and value of the variable.
     */
    private static ResolvedVariableData getResolvedContainerData(RpgProgramHelper helper, RpgProgramHelper.ProgramEntry entry, String[] parts) {
        // Gets the first part, it will always be composed by the parameter.
        String param = parts[0];
        // Get the initial type from the helper
        var currentType = helper.getType(param);
        // Gets the var value from the entry
        var currentValue = entry.getValue(param);
        // Iterates the indexes of the parts excluding the last one and first one.
        // The first one has already been resolved above, the last one is the leaf handled by the caller.
        for (int i = 1; i < parts.length - 1; i++) {
            // Take the param identifier of the current parameter.
            var currentParam = parts[i];
            // Handle the data coercion given the current container type.
            switch (currentType) {
                // Each step descends one level; for "DS.SUB.F" this loop resolves SUB, and F is
                // left to the caller.
                case DataStructureType dsType -> {
                    // Get the data struct element casted
                    var ds = (DataStructValue) CoercingKt.coerce(currentValue, dsType);
                    // Initialize an helper around it
                    DataStructHelper dsHelper = helper.newDataStructHelper(ds);
                    // Select the value of the param element
                    currentValue = dsHelper.getValue(currentParam);
                    // Select the helper type using the type from the one defined in the container.
                    currentType = dsHelper.getType(currentParam);
                }
                // Coerced values may be copies, so in setResolvedValue a write below a coerced
                // level might not reach the stored value.
                case ArrayType arrayType -> {
                    var array = (ArrayValue) CoercingKt.coerce(currentValue, arrayType);
                    // Get the param since the only element accepted for an array is a numeric one.
                    int index = Integer.parseInt(currentParam);
                    // Select the array value.
                    currentValue = array.getElement(index);
                    // The element type is resolvable taking the inner element type of the array.
                    currentType = array.getElementType();
                }
                // The message names the first path segment, not the whole path.
                default ->
                   // A non-container type cannot be traversed, so it will throw an exception.
                   throw new IllegalStateException("Unexpected leaf for key %s in path %s".formatted(currentParam, param));
            }
        }
        // With a two-part path the loop does not run and the root parameter is returned.
        return new ResolvedVariableData(currentType, currentValue);
    }
}
