/*
 * Exposes three /COPY operations on top of a delegate built in the constructor: running a copy
 * with filtered input, telling whether one copy is doped, and listing doped copies. callCopy reads
 * the copy's declared input and output fields from a config resource loaded through the static
 * reader. It keeps only matching parameters, calls the delegate, and writes columns plus one row.
 * Each service method catches any exception and writes it as an ERROR message instead of throwing,
 * so callers get either data or a message.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.model.Copy;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.service.mulang_07.MULANG_07Impl;
import com.telbetix.kokos.util.ScpCfgParser;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@DocsService(name = "MULANG_07", description = "Responsible for /COPY related operations, simulations and information gathering.")
public class MULANG_07 extends KokosService {

  /**
   * Delegate that performs the copy calls and the doped-copy lookups; all three service methods go
   * through it.
   */
  private final com.telbetix.kokos.service.mulang_07.MULANG_07 service;

  public MULANG_07() {
    this.service = new MULANG_07Impl();
  }

  /**
   * Key in INPUT giving how many times the copy is called; it is read from the input map before
   * keys are rewritten.
   */
  private static final String INP_NE = "InpNE";

  private static final String SCP_CFG_DIR = "libraries/std/SCP_CFG/";

  /**
   * Opens the file named by the parser as a UTF-8 reader from the classpath under SCP_CFG_DIR; a
   * missing resource raises FileNotFoundException, which callCopy reports as an error message.
   */
  private static final ScpCfgParser.SchReaderFunction reader = (fileName) -> {
    String resourcePath = SCP_CFG_DIR + fileName;
    InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);
    if (is == null) {
      throw new FileNotFoundException("Resource not found: " + resourcePath);
    }
    return new InputStreamReader(is, StandardCharsets.UTF_8);
  };

  @DocsServiceMethod(component = "INP", function = "ESE.EST", description = "Executes a single /COPY call with given input and returns the output in form of a INP. Each column name is equal to the program entry fields.", obj1 = @DocsServiceParam(param = "1", description = "Expects MB;QILEGEN;[COPYNAME]"), input = @DocsServiceParam(param = "INPUT", description = "/COPY program entry. e.g. INPUT(I[PARAM1]([VALUE1]) I[PARAM2]([VALUE2]))"))
  @ServiceMethod(value = "ESE.EST")
  public void callCopy(Fun fun, ExecutionContext context) throws Exception {
    try {
      // Removes one leading £ from the object key, e.g. £ECA_ALR becomes ECA_ALR, so the bare name
      // is used for the config lookup and the call.
      String copyName = fun.getObj1().getK().replaceAll("^£", "");
      Map<String, String> input = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
      Map<String, String> paramsIn = new LinkedHashMap<>(input);
      // Filtering the input according to scp.cfg file
      paramsIn = paramsIn.entrySet().stream()
          .collect(Collectors.toMap(
              entry -> entry.getKey().replaceAll("^I", "£"), // trasforma la chiave
              Map.Entry::getValue));
      List<String> inputFilter = ScpCfgParser.parseApiFields(copyName, reader).inputs();
      // Declared input names get the same I-to-£ rewrite so they compare with the rewritten keys,
      // and undeclared keys are dropped; InpNE, rewritten to £npNE, is passed on only if declared.
      inputFilter.replaceAll(param -> param.replaceAll("^I", "£"));
      paramsIn.entrySet().removeIf(entry -> !inputFilter.contains(entry.getKey()));
      // A missing InpNE means one call, and INPUT(InpNE(3)) gives three. A non-numeric value
      // throws NumberFormatException, which is reported as an error message. Zero or a negative
      // count skips the loop and leaves an empty output map.
      int reps = Integer.parseInt(input.get(INP_NE) == null ? "1" : input.get(INP_NE));
      // Call copy n times and get the last
      Map<String, String> programEntry = new LinkedHashMap<>();
      for (int i = 0; i < reps; i++) {
        // Each call gets the same filtered input; only the map from the last call is kept.
        programEntry = service.copyCall(copyName, fun, paramsIn, context);
      }
      Map<String, String> paramsOut = programEntry;
      // Filtering the output according to scp.cfg file
      List<String> outputFilter = ScpCfgParser.parseApiFields(copyName, reader).outputs();
      // Output names are matched after a leading E is turned into £, e.g. EOUT1 matches key £OUT1;
      // returned entries with other keys are removed from the map.
      outputFilter.replaceAll(param -> param.replaceAll("^E", "£"));
      paramsOut.entrySet().removeIf(entry -> !outputFilter.contains(entry.getKey()));
      // Creation and population of the INP columns
      LinkedList<TelbetixDataColumn> columns = new LinkedList<>();
      paramsOut.forEach((paramName, paramValue) ->
      {
        TelbetixDataColumn paramColumn =
            TelbetixDataColumnBuilder.builder()
                .name(paramName).title(paramName).editable(false).build();
        columns.add(paramColumn);
      });
      // Creation and population of the INP row cells
      TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
      // Iterates the same map as the column loop, so each cell key matches a column name; values
      // are trimmed before display.
      paramsOut.forEach((paramName, paramValue) ->
      {
        String value = paramsOut.get(paramName).trim();
        TelbetixDataCell paramCell =
            TelbetixDataCellBuilder.builder().value(value)
                .obj(new TelbetixDataObj("OG", "OG")).editable(false).build();
        rowBuilder.cell(paramName, paramCell);
      });
      // Writing handling for Telbetix - columns
      writeDataColumns(columns);
      // Writing handling for Telbetix - row
      writeDataRow(rowBuilder.build());
    } catch (Exception e) {
      // Any failure above, from the config lookup to the writing, ends here as one ERROR message
      // carrying the exception's text.
      TelbetixMessageBuilder messageBuilder =
          TelbetixMessageBuilder.builder()
              .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).message(e.getMessage());
      writeMessage(messageBuilder.build());
    }
  }

  @DocsServiceMethod(component = "TRE", function = "IS.DOP", description = "Returns true if a copy is doped, false otherwise.", obj1 = @DocsServiceParam(param = "1", description = "Expects MB;QILEGEN;[COPYNAME]"))
  @ServiceMethod(value = "IS.DOP")
  public void isCopyDoped(Fun fun, ExecutionContext context) throws Exception {
    try {
      String copyName = fun.getObj1().getK().replaceAll("^£", "");
      boolean isCopyDoped = service.isCopyDoped(copyName);
      // A doped copy yields the value 1; otherwise the node value is empty.
      String k = isCopyDoped ? "1" : "";
      TelbetixDataNode node = TelbetixDataNodeBuilder.builder()
          .name(copyName)
          .editable(false)
          .obj(new TelbetixDataObj("V2", "SI/NO"))
          .value(k)
          .build();
      writeDataNode(node, false);
    } catch (Exception e) {
      TelbetixMessageBuilder messageBuilder =
          TelbetixMessageBuilder.builder()
              .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).message(e.getMessage());
      writeMessage(messageBuilder.build());
    }
  }

  @DocsServiceMethod(component = "TRE", function = "LIS.DOP", description = "Returns the list of doped copies.")
  @ServiceMethod(value = "LIS.DOP")
  public void listDopedCopies(Fun fun, ExecutionContext context) throws Exception {
    try {
      List<Copy> copies = service.listDopedCopies();
      TelbetixDataColumn name = TelbetixDataColumnBuilder.builder()
          .name("NAME")
          .title("Copy Name")
          .obj(new TelbetixDataObj("SA", "CPY.API"))
          .build();
      List<TelbetixDataRow> rows = new ArrayList<>();
      // All rows are built before anything is written, and the mandatory £ prefix is added to each
      // bare copy name.
      copies.forEach(copy -> {
        /* copyName's format example: "£ECA_ALR", where "£" is mandatory */
        String copyName = "£" + copy.getName();
        TelbetixDataCell cell = TelbetixDataCellBuilder.builder()
            .value(copyName)
            .build();
        TelbetixDataRow row = TelbetixDataRowBuilder.builder()
            .cell("NAME", cell)
            .build();
        rows.add(row);
      });

      // The single NAME column is written before the rows; its name must match the cell key used
      // when the rows were built.
      writeDataColumn(name);
      rows.forEach(row -> {
        // writeDataRow throws a checked exception, which a forEach lambda cannot rethrow, so it is
        // wrapped; the outer catch still turns it into an error message.
        try {
          writeDataRow(row);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } catch (Exception e) {
      TelbetixMessageBuilder messageBuilder =
          TelbetixMessageBuilder.builder()
              .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).message(e.getMessage());
      writeMessage(messageBuilder.build());
    }
  }


}
