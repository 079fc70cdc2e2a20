/*
 * Runs the RPG program behind a doped copy with string parameters and returns the program's
 * parameters as strings. call looks up the copy through DocsDopedCopyFinder and picks the program
 * with route. buildProgramEntry then coerces each input string to the type declared in that
 * program's compilation unit. ProgramCaller runs the program, and every returned parameter is
 * turned back into a string. Structure parameters are sent and returned field by field, so the
 * result map is keyed by field names rather than by the structure's name.
 */
package com.telbetix.kokos.service.mulang_07;

import com.telbetix.kokos.model.Copy;
import com.telbetix.kokos.model.ProgramRouter;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.AbstractDataDefinition;
import com.telbetix.rpgparser.interpreter.CoercingKt;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DataStructureType;
import com.telbetix.rpgparser.interpreter.FieldDefinition;
import com.telbetix.rpgparser.interpreter.FieldType;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CopyCaller {
    public static class CopyNotFoundException extends Exception {
        public CopyNotFoundException(String name) {
            super("/COPY '" + name + "' cannot be found.");
        }
    }

    public static class CopyExecutionException extends Exception {
        public CopyExecutionException(Exception e) {
            super("Error while executing /COPY: " + e.getMessage() + ".", e);
        }
    }

    /**
     * Failures inside the program run are wrapped in CopyExecutionException. A parameter name with
     * no data definition raises an unchecked RuntimeException from buildProgramEntry or from the
     * output loop, outside that wrapping.
     */
    public static Map<String, String> call(String copyName, Fun fun, Map<String, String> paramsIn, ExecutionContext context) throws CopyNotFoundException, CopyExecutionException {
        Optional<Copy> copy = DocsDopedCopyFinder.findByCopyName(copyName);

        // A null name, a blank name and an unmatched name all end in CopyNotFoundException
        // carrying the name as given.
        if (copyName == null || copyName.isBlank() || copy.isEmpty()) {
            throw new CopyNotFoundException(copyName);
        }

        // Output produced through the caller goes to standard output.
        ProgramCaller caller = new ProgramCaller(fun, context, System.out);
        // Routing comes first because the helper is obtained for one program name. route may throw
        // CopyExecutionException when no router class exists and the copy does not have exactly
        // one program.
        String programName = route(copy.get(), paramsIn);

        RpgProgramHelper programHelper = caller.getRpgProgramHelper(programName);
        RpgProgramHelper.ProgramEntry programEntry = buildProgramEntry(programHelper, paramsIn);

        LinkedHashMap<String, Value> input = programEntry.getParams();
        LinkedHashMap<String, Value> outputEntry;
        try {
            // Only the program run is inside this try, so any exception it throws, checked or not,
            // surfaces as CopyExecutionException with the original as cause.
            outputEntry = caller.call(programName, input);
        } catch (Exception e) {
            throw new CopyExecutionException(e);
        }

        // The raw output map is wrapped in a fresh entry so that structure fields can be read by
        // name through getFieldValue below.
        RpgProgramHelper.ProgramEntry outputProgramEntry = programHelper.newProgramEntryByParams(outputEntry);
        LinkedHashMap<String,Value> output = outputProgramEntry.getParams();

        // LinkedHashMap keeps the program's parameter order, with structure fields placed in
        // declared order where their structure stands.
        Map<String, String> paramsOut = new LinkedHashMap<>();
        output.forEach((paramName, paramValue) -> {
            AbstractDataDefinition dataDefinition = programHelper.getCompilationUnit().getAnyDataDefinition(paramName, () -> {
                throw new RuntimeException("Data definition not found for parameter: " + paramName);
            });
            Type type = dataDefinition.getType();
            // A standalone field definition is emitted under its own name.
            if (dataDefinition instanceof FieldDefinition) {
                String value = paramValue.asString().getValue();
                paramsOut.put(paramName, value);
            } else if (type instanceof DataStructureType) {
                List<FieldType> fields = ((DataStructureType) type).getFields();
                fields.forEach(field -> {
                    // The field values are read from the output entry, so a structure parameter
                    // reports what the program returned.
                    String value = outputProgramEntry.getFieldValue(paramName, field.getName()).asString().getValue();
                    paramsOut.put(field.getName(), value);
                });
            } else {
                String value = paramValue.asString().getValue();
                paramsOut.put(paramName, value);
            }
        });

        return paramsOut;
    }

    /**
     * The router class name is built from the copy name, so a copy named Ab resolves to
     * com.telbetix.kokos.copy.ab.ABProgramRouter.
     */
    static String route(Copy copy, Map<String, String> paramsIn) throws CopyExecutionException {
        String className = "com.telbetix.kokos.copy." + copy.getName().toLowerCase() + "." + copy.getName().toUpperCase() + "ProgramRouter";
        Class<?> routerClass;
        try {
            // The router class is optional. When it is missing, a program list of exactly one name
            // returns that name, while an empty list or a list of two names raises
            // CopyExecutionException.
            routerClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            List<String> programNames = copy.getProgramNames();
            if (programNames.size() == 1) {
                return programNames.getFirst();
            } else {
                throw new CopyExecutionException(e);
            }
        }

        try {
            // The router needs a no-argument constructor. A missing or failing constructor ends in
            // CopyExecutionException, while a class that is not a ProgramRouter fails the cast
            // with an unwrapped ClassCastException.
            ProgramRouter programRouter = (ProgramRouter) routerClass.getDeclaredConstructor().newInstance();
            return programRouter.route(copy, paramsIn);
        } catch (ReflectiveOperationException e) {
            throw new CopyExecutionException(e);
        }
    }

    /**
     * Each input name must match a data definition of the routed program. The raw string is
     * coerced to that definition's type, so the conversion is whatever CoercingKt.coerce does for
     * that type.
     */
    private static RpgProgramHelper.ProgramEntry buildProgramEntry(RpgProgramHelper programHelper, Map<String, String> paramsIn) {
        RpgProgramHelper.ProgramEntry programEntry = programHelper.newProgramEntry();

        paramsIn.forEach((paramName, paramValue) -> {
            AbstractDataDefinition dataDefinition = programHelper.getCompilationUnit().getAnyDataDefinition(paramName, () -> {
                throw new RuntimeException("Data definition not found for parameter: " + paramName);
            });
            Type type = dataDefinition.getType();

            if (dataDefinition instanceof FieldDefinition) {
                // A field definition is written into its parent data structure, addressed by the
                // structure's name and the field's name. The assert only fires when assertions are
                // enabled.
                DataDefinition ds = (DataDefinition) dataDefinition.getParent();
                assert ds != null;

                Value value = CoercingKt.coerce(new StringValue(paramValue, false), type);
                programEntry.setFieldValue(ds.getName(), paramName, value);
            } else {
                // Any other definition is set directly under its own name.
                Value fieldInputValue = CoercingKt.coerce(new StringValue(paramValue, false), type);
                programEntry.setValue(paramName, fieldInputValue);
            }
        });

        return programEntry;
    }
}
