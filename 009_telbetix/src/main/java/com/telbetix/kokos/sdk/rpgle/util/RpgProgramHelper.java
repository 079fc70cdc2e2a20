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

/**
 * RpgProgramHelper
 * 
 * Easy interface to create an entry point for an RPG program and obtain its input data and program call information.
 */
public class RpgProgramHelper {

  private final RpgProgram rpgProgram;

  /**
   * ProgramEntry
   * 
   * Easy interface between a KOKOS service and an RPG program to get back input data for the rpgprogram and programmer informations.
   * The entry point consists in a map of key (entry parameter) and values.
   */
  public class ProgramEntry {
    private final LinkedHashMap<String, Value> params;

    // creates a copy of the params
    private ProgramEntry(LinkedHashMap<String, Value> params) {
      // Copying keeps later setValue calls from changing the caller's map, and keeps its insertion
      // order.
      this.params = new LinkedHashMap<>(params);
    }

    // fills the entry with a blank value for each program parameter
    private ProgramEntry() {
      this.params = new LinkedHashMap<>();
      // Entries follow the program's parameter order, because getValues passes values positionally
      // in that order.
      RpgProgramHelper.this.getParams().forEach(programParam -> {
        String name = programParam.getName();
        // A parameter without a data definition stops construction with a RuntimeException instead
        // of leaving a hole in the entry.
        Type type = getCompilationUnit().getDataDefinition(programParam.getName(), () -> {
          throw new RuntimeException("Data definition " + name + "was not found");
        }).getType();
        Value value = ValuesKt.blank(type);
        params.put(name, value);
      });
    }

    /**
     * used by entry parameter of program
     * @param parameterName
     * @return class value
     */
    public Value getValue(String parameterName) {
      return params.get(parameterName);
    }

    /**
     * used by entry parameter of program
     * @param entryName data structure name
     * @param fieldName field name
     * @return class value
     */
    public Value getFieldValue(String entryName, String fieldName) {
      // The entry must hold a DataStructValue under entryName, or the cast throws
      // ClassCastException; a missing entry gives a NullPointerException.
      return ((DataStructValue)params.get(entryName)).get(getFieldDefinition(fieldName));
    }

    /**
     * setValue to scalar field
     * @param name
     * @param value
     */
    public void setValue(String name, Value value) {
      params.put(name, value);
    }
    
    /**
     * setValue to scalar field
     * @param name
     * @param stringValue
     */
    public void setValue(String name, String stringValue) {
      // The string is coerced to the declared type of the data definition, so the stored value
      // matches what the program expects.
      setValue(name, CoercingKt.coerce(new StringValue(stringValue, true), getCompilationUnit().getDataDefinition(name, () -> {
        throw new RuntimeException("Data definition " + name + "was not found");
      }).getType()));
    }
    
    /**
     * setValue to datastructure field
     * @param name
     * @param field
     * @param value
     */
    public void setFieldValue(String name, String field, Value value) {
      // Assumes the parameter is already a DataStructValue, so the entry should come from
      // newProgramEntry or contain a blank DS.
      DataStructValue dataStructValue = (DataStructValue) params.get(name);
      dataStructValue.set(getFieldDefinition(field), value);
    }
    
    /**
     * setValue to datastructure field
     * @param name
     * @param field
     * @param stringValue
     */
    public void setFieldValue(String name, String field, String stringValue) {
      throw new UnsupportedOperationException("Convertion from string to DS field not supported");
    }

    @Deprecated
    public Type getType(String name) {
      return getCompilationUnit().getDataDefinition(name, () -> {
        throw new RuntimeException("Data definition " + name + "was not found");
      }).getType();
    }

    /*
     * Return the parameter values in entry order
     */
    public List<Value> getValues() {
      // A new list each call; changing it does not affect the entry.
      return new ArrayList<>(params.values());
    }

    /**
     * Return the params
     * @return LinkedHashMap of entry parameter<str name, value>
     */
    public LinkedHashMap<String, Value> getParams() {
      // The live map is returned, so callers that change it change this entry.
      return params;
    }

    /**
     * getParamsFromTelbetixTable returns a linked hashmap containing telbetix table content
     * If the expected entry parameters are a single telbetix table with the parameter name ad names of columns
     * It  only read the first row
     * @param table
     * @return
     */
    public LinkedHashMap<String, Value> getParamsFromTelbetixTable(TelbetixDataTable table) {
      // A null or empty table leaves the current values unchanged, blanks included.
      if (table == null || table.getRows().isEmpty()) return getParams();

      // Only the first row is read; each column name must match a parameter name, and the object
      // code (K), not the display value, is used.
      TelbetixDataRow tableRow = table.getRows().getFirst();
      for (String key: tableRow.getCells().keySet()) {
        setValue(key, tableRow.getCells().get(key).getObj().getK());
      }
      return getParams();
    }
  }

  public RpgProgramHelper(SystemInterface systemInterface, String pgmName) {
    Program program = loadProgram(systemInterface, pgmName);
    // A missing program fails here with a NullPointerException naming the program, before the type
    // check.
    Objects.requireNonNull(program, "not found definition for: " + pgmName);
    if (program instanceof RpgProgram) {
      this.rpgProgram = (RpgProgram) program;
    } else {
      throw new RuntimeException("program: " + pgmName + " must be an instance of RpgProgram");
    }
  }

  // A new MainExecutionContext is created only if none exists yet
  private static Program loadProgram(SystemInterface systemInterface, String pgmName) {
    Program program;
    // Inside a running execution the existing context is reused; nesting a second execute would
    // replace it.
    if (MainExecutionContext.INSTANCE.isCreated()) {
      program = systemInterface.findProgram(pgmName);
    } else {
      final Configuration configuration;
      // Falls back to a default Configuration when the system interface has none.
      if (systemInterface.getConfiguration() != null) {
        configuration = systemInterface.getConfiguration();
      } else {
        configuration = new Configuration();
      }
      program = MainExecutionContext.INSTANCE.execute(configuration, systemInterface, (Context context) -> {
        return systemInterface.findProgram(pgmName);
      });
    }
    return program;
  }

  public ProgramEntry newProgramEntryByParams(LinkedHashMap<String, Value> params) {
    return new ProgramEntry(params);
  }

  /**
   * newProgramEntry that contains program entry params from rpgProgram reference.
   * 
   * @return
   */
  public ProgramEntry newProgramEntry() {
    return new ProgramEntry();
  }

  public DataStructHelper newDataStructHelper(DataStructValue dataStructValue) {
    return new DataStructHelper(this, dataStructValue);
  }

  public List<ProgramParam> getParams() {
    return rpgProgram.params();
  }

  FieldDefinition getFieldDefinition(String field) {
    // The cast assumes the name is a field of a data structure; a standalone definition fails with
    // ClassCastException.
    return (FieldDefinition) getCompilationUnit().getDataOrFieldDefinition(field);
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
    return rpgProgram.getCu();
  }

  /**
   * Example: params A="X" and B="12" give "ENTRY(A(X) B(12) )"; the trailing space before the
   * closing bracket is kept.
   */
  public static String buildFunInputFromEntry(LinkedHashMap<String, com.telbetix.rpgparser.interpreter.Value> progParams) {
    StringBuilder input = new StringBuilder("ENTRY(");

    for (String key : progParams.keySet()) {
      // retrieve Hashmap params
      com.telbetix.rpgparser.interpreter.Value v = progParams.get(key);
      // Every value is turned into a string, so non-character values depend on asString being
      // supported for their type.
      input.append(key + "(" + v.asString().getValue() + ") ");

    }
    input.append(")");
    return input.toString();
  }

}
