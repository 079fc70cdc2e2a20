/*
 * Exposes SCP_SCH script loading as SDK tool methods by delegating every call to a single
 * ScpSchInterpreter held by the manager. The annotations describe each method to the tool
 * framework, while the Java bodies add no logic of their own. Argument handling, exceptions and
 * results therefore all come from the interpreter. Two methods return raw script lines by name,
 * one returns script metadata for a FUN, and one interprets a script into a TelbetixSch within an
 * execution context.
 */
package com.telbetix.kokos.dsl.tools;

import com.telbetix.kokos.dsl.scpsch.ScpSchInterpreter;
import com.telbetix.kokos.dsl.scpsch.model.ScpSch;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.tools.DataToolManager;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.util.List;

/**
 * Tool Manager for SCP_SCH files.
 *
 * <p>This tool allows building a {@link TelbetixSch} object from a SCP_SCH file. It extracts the
 * relevant information from the file and uses a {@link ScpSchInterpreter} to interpret the contents
 * and generate the data structures.
 */
@SdkTool(
        name = "ScpSch",
        description =
                "Tool to load and interpret SCP_SCH scripts. "
                        + "It retrieves script content, resolves variables and formulas, "
                        + "and builds a TelbetixSch structure.")
public class ScpSchDataToolManager extends DataToolManager {

  /**
   * Created once with the manager and reused by every tool call, so any state the interpreter
   * keeps is shared across calls on the same instance.
   */
  private final ScpSchInterpreter interpreter = new ScpSchInterpreter();

  @SdkToolMethod(
          description =
                  "Builds a TelbetixSch by reading the SCP_SCH member indicated in the FUN and interpreting its content in the given execution context.",
          params = {
                  @SdkToolMethod.Param(name = "fun", description = "The FUN that identifies the script and provides input data.", type = "com.telbetix.kokos.sdk.fun.Fun"),
                  @SdkToolMethod.Param(name = "context", description = "The execution context used during interpretation.", type = "com.telbetix.kokos.sdk.model.ExecutionContext")
          },
          returns = "com.telbetix.kokos.dsl.scpsch.model.ScpSch")
  public TelbetixSch buildScheda(Fun fun, ExecutionContext context) throws Exception {
    // Passes both arguments straight through; the result is the TelbetixSch the interpreter
    // builds, and its exceptions propagate unchanged.
    return interpreter.buildScheda(fun, context);
  }

  @SdkToolMethod(
          description =
                  "Retrieves the SCP_SCH metadata (script and section names plus raw content lines) based on the provided FUN and application environment.",
          params = {
                  @SdkToolMethod.Param(name = "fun", description = "The FUN pointing to the SCP_SCH (script, sub-script, or object schema).", type = "com.telbetix.kokos.sdk.fun.Fun"),
                  @SdkToolMethod.Param(name = "env", description = "The application environment used to locate sources.", type = "com.telbetix.kokos.sdk.model.App")
          },
          returns = "com.telbetix.kokos.dsl.scpsch.model.ScpSch")
  public ScpSch getScpSch(Fun fun, App env) throws Exception {
    // env is handed to the interpreter to locate sources; no caching or checking happens at this
    // level.
    return this.interpreter.getScpSch(fun, env);
  }

  @SdkToolMethod(
          description =
                  "Reads an SCP_SCH script by name from the environment and returns its raw lines.",
          params = {
                  @SdkToolMethod.Param(name = "scriptName", description = "The name of the script to load (e.g., OG_ISTA, C_XX)."),
                  @SdkToolMethod.Param(name = "env", description = "The application environment used to locate sources.", type = "com.telbetix.kokos.sdk.model.App")
          },
          returns = "java.util.List<String>")
  public List<String> readScpSch(String scriptName, App env) throws Exception {
    // Lookup is by script name alone, with no FUN involved, and the returned list comes straight
    // from the interpreter.
    return this.interpreter.readScpSch(scriptName, env);
  }

  @SdkToolMethod(
          description =
                  "Reads a specific sub-section (I.SCH) from an SCP_SCH script and returns its raw lines.",
          params = {
                  @SdkToolMethod.Param(name = "scriptName", description = "The parent script name that contains the sub-section."),
                  @SdkToolMethod.Param(name = "schName", description = "The sub-section name to extract (it is the name contained in Nam(...))."),
                  @SdkToolMethod.Param(name = "env", description = "The application environment used to locate sources.", type = "com.telbetix.kokos.sdk.model.App")
          },
          returns = "java.util.List<String>")
  public List<String> readSubScpSch(String scriptName, String schName, App env) throws Exception {
    // Both names are passed through unchanged, so a missing script or section is handled by the
    // interpreter.
    return this.interpreter.readSubScpSch(scriptName, schName, env);
  }
}
