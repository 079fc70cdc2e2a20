/*
 * Runs an RPGLE program named in obj1 and returns its parameters as one row of data.
 * executeProgram reads the name and parses the ENTRY(...) part of INPUT into name/value pairs. It
 * sets those pairs on a fresh program entry from the RPG helper and calls the program. It then
 * writes one column and one cell for each output parameter, in the order of the output map.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.Map;

@DocsService(name = "KS_191_02", description = "RPGLE copy caller")
public class KS_191_02 extends KokosService {

  public KS_191_02() {
  }

  @ServiceMethod(value = "")
  @DocsServiceMethod(component = "EXB", function = "",
      obj1 = @DocsServiceParam(param = "OJ;PGM;[PROGRAM_NAME]"),
      input = @DocsServiceParam(param = "ENTRY(PARM_1(VAL_1) PARM_2(VAL_2)...)", optional = true),
      description = "The entry of RPGLE program")
  public void executeProgram(Fun fun, ExecutionContext context) throws Exception {
    // Retrieve informations about the program to execute
    String programName;
    programName = fun.getObj1().getK();
    // A null or blank name stops the call before any input is parsed, so nothing is written.
    if (programName == null || programName.isBlank()) {
      throw new Exception("You must declare program name in obj 1");
    } else {
      String rawEntry = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "ENTRY");
      // For INPUT ENTRY(P1(A) P2(B)) this yields P1 with A and P2 with B, which are copied onto
      // the entry one pair at a time below.
      Map<String, String> rawParams = RegexManager.parseKeyValueBetweenBrackets(rawEntry);
      RpgProgramHelper.ProgramEntry entry = getRpgProgramHelper(programName).newProgramEntry();
      // Populate each parameter passed in input
      rawParams.forEach(entry::setValue);
      // Call the service and get its output
      LinkedHashMap<String, Value> output = callProgram(programName, entry.getParams());
      // Write the response for Telbetix handling
      TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
      // Each output parameter name is used both as the column name and as the cell key, so the two
      // line up; the row is written once, after the loop.
      for (String param : output.keySet()) {
        writeDataColumn(TelbetixDataColumnBuilder.builder()
            .name(param)
            .title(param).build());
        // Populate the result of the service in the output cell
        rowBuilder.cell(param, TelbetixDataCellBuilder.builder().value(output.get(param).asString().getValue()).build());
      }
      writeDataRow(rowBuilder.build());
    }
  }
}
