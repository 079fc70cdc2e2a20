/*
 * Reads a prototype section from an SCP_SET script, returning a table or a tree depending on the
 * requested data-structure type. The nested factory maps the enum to its type code, formats the
 * GET_PROTOTYPE template with that code, the script name and the section name, and parses the
 * result. getPrototype executes the Fun and picks the result class from the same enum, so the code
 * and the reply type always agree.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

@SdkTool(
  name = "ScpSet",
  description = "This tool allows loading a prototype from an SCP_SET script."
)
public class ScpSetDataToolManager extends DataToolManager {

  private final ExecutionContext context;

  public ScpSetDataToolManager(ExecutionContext context) {
    this.context = context;
  }

  protected static class FunFactory {

    protected static Fun getPrototype(TelbetixDataStructureType dataStructureType, String scriptName, String section) {
      String fun = FunCatalogue.GET_PROTOTYPE.getFun();

      // Starts empty, so a type other than EXB or TRE, including null, is formatted as an empty
      // code instead of failing here.
      String type = "";
      if (dataStructureType == TelbetixDataStructureType.EXB) {
        type = "EXB";
      } else if (dataStructureType == TelbetixDataStructureType.TRE) {
        type = "TRE";
      }

      // The template placeholders take the type code, the script name and the section name, in
      // that order. For EXB, "MySet" and "HEAD", they are filled with "EXB", "MySet" and "HEAD".
      fun = String.format(fun, type, scriptName, section);

      return Fun.fromString(fun);
    }
  }

  @SdkToolMethod(
      description = "Reads the prototype from an SCP_SET script",
      params = {
          @SdkToolMethod.Param(name = "setTelbetixDataStructureType", description = "Type of the data structure.", type = "com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType"),
          @SdkToolMethod.Param(name = "setScriptName", description = "Name of the prototype script."),
          @SdkToolMethod.Param(name = "setSectionName", description = "Name of the section to read in the script.")
      }
  )
  public TelbetixDataStructure getPrototype(TelbetixDataStructureType telbetixDataStructureType, String scriptName, String sectionName) throws Exception {

    // The Fun is built before the type is checked, so for an unsupported type it is created but
    // never executed.
    Fun fun = FunFactory.getPrototype(telbetixDataStructureType, scriptName, sectionName);

    // The == comparisons also work for null, which falls through to the exception below.
    if (telbetixDataStructureType == TelbetixDataStructureType.EXB) {
        return context.executeFun(fun, TelbetixDataTable.class);
    }

    if (telbetixDataStructureType == TelbetixDataStructureType.TRE) {
        return context.executeFun(fun, TelbetixDataTree.class);
    }

    // Reached for any type other than EXB and TRE, including null, and before anything is
    // executed.
    throw new IllegalArgumentException("Unsupported data structure type: " + telbetixDataStructureType);

  }
}
