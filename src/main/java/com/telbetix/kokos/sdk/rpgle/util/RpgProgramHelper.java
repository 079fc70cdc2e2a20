/*
 * Loads an RPG program through a system interface and exposes the data definitions of its
 * compilation unit, so callers can build parameter sets by name. ProgramEntry keeps an ordered
 * name-to-value map, seeded either from a caller's map or with blank values for each declared
 * parameter. Its values can be set as typed values, as strings coerced to the declared type, or
 * from the first row of a data table. buildFunInputFromEntry turns such a map into an ENTRY
 * string.
 */
package com.telbetix.kokos.sdk.rpgle.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.Context;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.interpreter.CoercingKt;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.FieldDefinition;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.interpreter.ValuesKt;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class RpgProgramHelper {
    private final RpgProgram rpgProgram;

    /**
     * Fails with NullPointerException when the program is not found, and with RuntimeException
     * when it is found but is not an RpgProgram.
     */
    public RpgProgramHelper(SystemInterface systemInterface, String pgmName) {
        Program program = loadProgram(systemInterface, pgmName);
        Objects.requireNonNull(program, "not found definition for: " + pgmName);

        if (program instanceof RpgProgram) {
            rpgProgram = (RpgProgram) program;
        } else {
            throw new RuntimeException("program: " + pgmName + " must be an instance of RpgProgram");
        }
    }

    private static Program loadProgram(SystemInterface systemInterface, String pgmName) {
        Program program;
        // Outside an existing main execution context, the lookup is wrapped in one that uses the
        // interface's configuration, or a default Configuration when it has none. Inside a
        // context, the program is looked up directly.
        if (MainExecutionContext.INSTANCE.isCreated()) {
            program = systemInterface.findProgram(pgmName);
        } else {
            final Configuration configuration =  systemInterface.getConfiguration() != null ?  systemInterface.getConfiguration() : new Configuration();
            program = MainExecutionContext.INSTANCE.execute(
                    configuration,
                    systemInterface,
                    context -> systemInterface.findProgram(pgmName)
            );
        }
        return program;
    }

    public RpgProgramHelper.ProgramEntry newProgramEntryByParams(LinkedHashMap<String, Value> params) {
        return new RpgProgramHelper.ProgramEntry(params);
    }

    public RpgProgramHelper.ProgramEntry newProgramEntry() {
        return new RpgProgramHelper.ProgramEntry();
    }

    public DataStructHelper newDataStructHelper(DataStructValue dataStructValue) {
        return new DataStructHelper(this, dataStructValue);
    }

    public List<ProgramParam> getParams() {
        return this.rpgProgram.params();
    }

    /**
     * The lookup may return a data or a field definition; a name that resolves to anything other
     * than a FieldDefinition fails the cast with ClassCastException.
     */
    FieldDefinition getFieldDefinition(String field) {
        return (FieldDefinition) this.getCompilationUnit().getDataOrFieldDefinition(field);
    }

    public DataDefinition getDataDefinition(String field) {
        return getCompilationUnit().getDataDefinition(field, () -> {
            throw new RuntimeException("Data definition " + field + "was not found");
        });
    }


    public Type getType(String name) {
        return getDataDefinition(name).getType();
    }

    public CompilationUnit getCompilationUnit() {
        return this.rpgProgram.getCu();
    }



    public class ProgramEntry {
        /**
         * Insertion order is parameter order: the no-arg constructor adds params in the program's
         * declared order, and getValues and buildFunInputFromEntry keep that order.
         */
        private final LinkedHashMap<String, Value> params = new LinkedHashMap();

        private ProgramEntry(LinkedHashMap<String, Value> params) {
            // The map's entries are copied, so later changes to the caller's map do not reach this
            // entry, though the Value objects themselves are shared.
            this.params.putAll(params);
        }

        private ProgramEntry() {
            RpgProgramHelper.this.getParams().forEach((programParam) -> {
                String name = programParam.getName();
             Type type = getCompilationUnit()
                        .getDataDefinition(programParam.getName(),
                                () -> {throw new RuntimeException("Data definition " + name + "was not found");})
                        .getType();
                // Every declared parameter starts with the blank value of its type, so getValue
                // returns a value for each of them rather than null.
                Value value = ValuesKt.blank(type);
                this.params.put(name, value);
            });
        }

        public Value getValue(String name) {
            return this.params.get(name);
        }

        public Value getFieldValue(String dsName, String fieldName) {
            // The named parameter must hold a DataStructValue. The field is read from that stored
            // value, and setFieldValue below changes it in place.
            DataStructValue dataStructValue = (DataStructValue)this.params.get(dsName);
            return dataStructValue.get(RpgProgramHelper.this.getFieldDefinition(fieldName));
        }

        public void setValue(String name, Value value) {
            this.params.put(name, value);
        }

        public void setValue(String name, String stringValue) {
            // The string is wrapped in a StringValue and coerced to the type of the data
            // definition with that name; an unknown name throws RuntimeException.
            setValue(name, CoercingKt.coerce(new StringValue(stringValue, true),
                    getCompilationUnit().getDataDefinition(name, () -> {throw new RuntimeException("Data definition " + name + "was not found");}).getType()));
        }

        public void setFieldValue(String dsName, String fieldName, Value value) {
            DataStructValue dataStructValue = (DataStructValue)this.params.get(dsName);
            dataStructValue.set(RpgProgramHelper.this.getFieldDefinition(fieldName), value);
        }

        public void setFieldValue(String dsName, String fieldName, String stringValue) {
            // Always throws, so DS fields can only be set with a Value.
            throw new UnsupportedOperationException("Convertion from string to DS field not supported");
        }

        @Deprecated
        public Type getType(String name) {
            return getCompilationUnit().getDataDefinition(name, () -> {throw new RuntimeException("Data definition " + name + "was not found");}).getType();
        }

        public List<Value> getValues() {
            return new ArrayList<>(this.params.values());
        }

        /**
         * Returns the live map rather than a copy, so changes made through it change this entry.
         */
        public LinkedHashMap<String, Value> getParams() {
            return this.params;
        }

        public LinkedHashMap<String, Value> getParamsFromTelbetixTable(TelbetixDataTable table) {
            if (table == null || table.getRows().isEmpty()) {
                return this.getParams();
            }

            TelbetixDataRow data = table.getRows().getFirst();

            // Only the first row is read, and only cells holding a String are applied, each
            // through setValue(String, String). Other cells are skipped, and a key with no
            // matching data definition throws.
            for (String key : data.getCells().keySet()) {
                if (data.getCells().get(key).getValue() instanceof String) {
                    this.setValue(key, data.getCells().get(key).getValue().toString());
                }
            }

            return this.getParams();
        }
    }

    /**
     * Creates an file ENTRY(PARAM1(VALUE1) PARAM2(VALUE2) ...) for FunConfig file using the provided parameters.
     *
     * @param programParams The set of input parameters for the program.
     * @return The FUN file formatted entry string.
     */
    public static String buildFunInputFromEntry(LinkedHashMap<String, Value> programParams) {
        StringBuilder input = new StringBuilder("ENTRY(");
        for (String key : programParams.keySet()) {
            Value value = programParams.get(key);
            // For A holding X and B holding 1 the result is ENTRY(A(X) B(1) ), with each pair
            // followed by a space; an empty map gives ENTRY().
            input.append(key).append("(").append(value.asString().getValue()).append(") ");
        }
        input.append(")");

        return input.toString();
    }
}
