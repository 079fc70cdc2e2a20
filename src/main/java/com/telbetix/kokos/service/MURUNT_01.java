/*
 * Runs a Fun's INPUT against an expected and an actual endpoint and reports how their JSON results
 * differ. Both service methods first call getResult. getResult loads this service's configuration,
 * validates every endpoint field, and passes both endpoints plus the JSON filters parsed from P to
 * FunComparator. FUN.CMP writes the difference count, the raw diff and any errors as one row.
 * FUN.DIFF turns either the diff or the errors into one HTML node, with a line limit from P taking
 * precedence over the configured one.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.me.configuration.MURUNT_01Configuration;
import com.telbetix.kokos.me.configuration.MicroExecutorConfiguration;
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
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.service.murunt_01.DiffToHtmlConverter;
import com.telbetix.kokos.service.murunt_01.FunComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "MURUNT_01", description = "Debug information service")
public class MURUNT_01 extends KokosService {

  static final String EXPECTED_RESULT_ENDPOINT = "EXPECTED_RESULT_ENDPOINT";
  static final String ACTUAL_RESULT_ENDPOINT = "ACTUAL_RESULT_ENDPOINT";
  static final String USERNAME = "USERNAME";
  static final String PASSWORD = "PASSWORD";
  static final String URI = "URI";
  static final String APP = "APP";
  static final String DEVICE = "DEVICE";
  static final String JSON_FILTERS = "JSON_FILTERS";
  static final String NUM_MAX_LINE_DIFF_HTM = "NUM_MAX_LINE_DIFF_HTM";
  /**
   * Column names for the FUN.CMP output; each is used both for its column and as the cell key in
   * the row, so both uses must stay identical.
   */
  static final String DATA_NUM_DIFF_ID = "NUM_DIFF";
  static final String DATA_DIFF_ID = "DIFF";
  static final String DATA_ERRORS = "ERRORS";

  /**
   * Values parsed from P: the JSON properties excluded from comparison, and an optional HTML line
   * limit that is null when P does not set it, so the configured value applies.
   */
  private record ParamP(List<String> jsonFilters, Integer numMaxLineDiffInHtmlVersion) {
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(MURUNT_01.class);

  public MURUNT_01() {
  }

  @DocsServiceMethod(
      component = "EXB",
      function = "FUN.CMP",
      description = "Executes a Telbetix Fun on two endpoints, compares their JSON results, and writes both the number of differences and the diff output (as columns) to the execution context.",
      p ={
        @DocsServiceParam(param = JSON_FILTERS,
        description = "Comma-separated list of JSON properties to exclude from comparison (optional)", optional = true),
        @DocsServiceParam(param = NUM_MAX_LINE_DIFF_HTM, description = "Maximum number of diff lines in HTML output (optional)",
            optional = true)
      },
      input = @DocsServiceParam(param = "INPUT", description = "The Telbetix Fun to execute on both endpoints")
  )
  @ServiceMethod(value = "FUN.CMP")
  public void executeFunCompare_All(Fun fun, ExecutionContext context) throws Exception {
    // A missing or invalid configuration throws from getResult here, before any column is written.
    FunComparator.DiffResponse result = getResult(fun);
    TelbetixDataColumn columnNumDiff = TelbetixDataColumnBuilder.builder().name(DATA_NUM_DIFF_ID).title("Numero di differenze")
        .editable(false).build();
    TelbetixDataColumn columnDiff = TelbetixDataColumnBuilder.builder().name(DATA_DIFF_ID).title("Differenze").editable(false)
        .build();
    ArrayList<TelbetixDataColumn> columns = new ArrayList<>(List.of(columnNumDiff, columnDiff));
    // The count is written as text, e.g. 3 becomes "3", next to the raw diff text.
    TelbetixDataCell cellNumDiff = TelbetixDataCellBuilder.builder().value(String.valueOf(result.numberDifferences())).build();
    TelbetixDataCell cellDiff = TelbetixDataCellBuilder.builder().value(result.differences()).build();
    TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder()
        .cell(DATA_NUM_DIFF_ID, cellNumDiff)
        .cell(DATA_DIFF_ID, cellDiff);
    // The ERRORS column and cell are added only when the comparison reported errors, so the output
    // has either two or three columns.
    if(!result.errors().isEmpty()) {
      TelbetixDataColumn columnErrors = TelbetixDataColumnBuilder.builder().name(DATA_ERRORS).title("Errori")
          .editable(false).build();
      columns.add(columnErrors);
      TelbetixDataCell cellErrors = TelbetixDataCellBuilder.builder().value(result.errors()).build();
      rowBuilder.cell(DATA_ERRORS, cellErrors);
    }
    // Columns are written before the row whose cell keys refer to them.
    writeDataColumns(columns);
    writeDataRow(rowBuilder.build());
  }

  @DocsServiceMethod(
      component = "HTM",
      function = "FUN.DIFF",
      description = "Executes a Telbetix Fun on two endpoints, compares their JSON results, and returns the differences as HTML (like Git diff). In case of error, returns a HTML page with the errors occurred.",
      p ={
        @DocsServiceParam(param = JSON_FILTERS,
                description = "Comma-separated list of JSON properties to exclude from comparison (optional)", optional = true),
        @DocsServiceParam(param = NUM_MAX_LINE_DIFF_HTM, description = "Maximum number of diff lines in HTML output (optional)",
                optional = true)
      },
          input = @DocsServiceParam(param = "INPUT", description = "The Telbetix Fun to execute on both endpoints")
  )
  @ServiceMethod(value = "FUN.DIFF")
  public void executeFunCompare_OnlyDiff(Fun fun, ExecutionContext context) throws Exception {
    // Configuration failures thrown by getResult propagate unwrapped, unlike failures in the HTML
    // building below.
    FunComparator.DiffResponse result = getResult(fun);
    String title = "%s - %s".formatted(MURUNT_01.class.getSimpleName(), fun.getINPUT());
    // P and the configuration are read again here, after getResult, to pick the HTML line limit.
    ParamP paramP = getParamP(fun.getP());
    MURUNT_01Configuration configuration = (MURUNT_01Configuration) MicroExecutorConfiguration.getInstance()
        .getService(MURUNT_01.class.getName());
    String htmlOutput = "";
    try {
      // Errors take priority: when any are present, only they are rendered and the diff text is
      // ignored.
      if(!result.errors().isEmpty()) {
        /* Creo la versione html dell'output dell'operazione eseguita */
        htmlOutput = DiffToHtmlConverter.createMessagesHtml(title, new JSONArray(result.errors()));
      } else {
          List<DiffToHtmlConverter.ParsedLine> parsedDiff = DiffToHtmlConverter.parseDiff(result.differences());
          // A limit in P wins; e.g. NUM_MAX_LINE_DIFF_HTM(50) gives 50 even if the configuration
          // sets another value, and without it the configured value is used.
          htmlOutput = DiffToHtmlConverter.createDiffHtml(title, parsedDiff,
              paramP.numMaxLineDiffInHtmlVersion != null ? paramP.numMaxLineDiffInHtmlVersion : configuration.getNumMaxLineDiffInHtmlVersion());
      }
      TelbetixDataNode node = TelbetixDataNodeBuilder.builder()
          .editable(false)
          .value(htmlOutput)
          .obj(new TelbetixDataObj("J1", "TXT_HTM"))
          .build();
      writeDataNode(node, false);
    } catch (Exception e) {
      // Any failure while building or writing the HTML is rethrown as a RuntimeException with its
      // message prefixed; the original exception is not attached as the cause.
      throw new RuntimeException("Error processing diff content: " + e.getMessage());
    }
  }

  /**
   * Builds the two endpoints from the host, app, username, password and device in the
   * configuration, in the order TestEndpoint takes them. It returns FunComparator's diff of INPUT
   * with the JSON filters from P. All validation errors are joined with newlines into one
   * RuntimeException, so every bad field is reported at once.
   */
  private static FunComparator.DiffResponse getResult(Fun fun) {
    String funToExecute = fun.getINPUT();
    String environments = fun.getP();
    ParamP paramP = getParamP(environments);
    MURUNT_01Configuration configuration = (MURUNT_01Configuration) MicroExecutorConfiguration.getInstance()
        .getService(MURUNT_01.class.getName());
    List<String> errors = validateConfiguration(configuration);
    if (!errors.isEmpty()) {
      throw new RuntimeException(String.join("\n", errors));
    }
    FunComparator.TestEndpoint endpointExpected = new FunComparator.TestEndpoint(
        configuration.getExpectedEndpointHost(),
        configuration.getExpectedEndpointApp(),
        configuration.getExpectedEndpointUsername(),
        configuration.getExpectedEndpointPassword(),
        configuration.getExpectedEndpointDevice()
    );
    FunComparator.TestEndpoint endpointActual = new FunComparator.TestEndpoint(
        configuration.getActualEndpointHost(),
        configuration.getActualEndpointApp(),
        configuration.getActualEndpointUsername(),
        configuration.getActualEndpointPassword(),
        configuration.getActualEndpointDevice()
    );
    FunComparator.DiffRequest request = new FunComparator.DiffRequest(funToExecute, paramP.jsonFilters, endpointExpected, endpointActual);
    FunComparator funComparator = new FunComparator();
    return funComparator.diff(request);
  }

  @NotNull
  private static ParamP getParamP(String environments) {
    String jsonFiltersValue = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(environments, JSON_FILTERS);
    String maxNumLineDiffHtmString = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(environments, NUM_MAX_LINE_DIFF_HTM);
    Integer numMaxLineDiffHtml = maxNumLineDiffHtmString != null? Integer.parseInt(maxNumLineDiffHtmString) : null;
    // Splits on commas and drops empty pieces without trimming, so JSON_FILTERS(a,,b) gives [a, b]
    // while "a, b" keeps a leading space on the second name; a missing key gives an empty list.
    List<String> jsonFilters =  jsonFiltersValue != null ? Arrays.stream(jsonFiltersValue.split(",")).filter(s ->!s.isEmpty()).toList() : Collections.emptyList();
    return new ParamP(jsonFilters, numMaxLineDiffHtml);
  }

  /**
   * Checks the five fields of each endpoint and collects one message per problem instead of
   * stopping at the first; a null configuration returns a single message at once.
   */
  private static List<String> validateConfiguration(MURUNT_01Configuration configuration) {
    String regexURI = "^https?://(?:localhost|\\d{1,3}(?:\\.\\d{1,3}){3}|(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,})(?::\\d{1,5})?(?:/\\S*)?$";
    List<String> errors = new ArrayList<>(Collections.emptyList());
    if (configuration == null) {
      errors.add("MURUNT_01 service configuration not found on ME configuration.");
      return errors;
    }
    if(configuration.getExpectedEndpointUsername() == null || configuration.getExpectedEndpointUsername().isBlank()
        || configuration.getExpectedEndpointUsername().isEmpty()){
      errors.add("MURUNT_01 service configuration expectedEndpointUsername is blank or empty.");
    }
    if(configuration.getExpectedEndpointPassword() == null || configuration.getExpectedEndpointPassword().isBlank()
        || configuration.getExpectedEndpointPassword().isEmpty()){
      errors.add("MURUNT_01 service configuration expectedEndpointPassword is blank or empty.");
    }
    if(configuration.getExpectedEndpointHost() == null || configuration.getExpectedEndpointHost().isBlank()
        || configuration.getExpectedEndpointHost().isEmpty()){
      // A blank host reports only the blank error, because the URI pattern is checked only for
      // hosts that are not blank.
      errors.add("MURUNT_01 service configuration expectedEndpointHost is blank or empty.");
    } else if (!configuration.getExpectedEndpointHost().matches(regexURI)) {
      errors.add("MURUNT_01 service configuration expectedEndpointHost is invalid.");
    }
    if(configuration.getExpectedEndpointApp() == null || configuration.getExpectedEndpointApp().isBlank()
        || configuration.getExpectedEndpointApp().isEmpty()){
      errors.add("MURUNT_01 service configuration expectedEndpointApp is blank or empty.");
    }
    if(configuration.getExpectedEndpointDevice() == null || configuration.getExpectedEndpointDevice().isBlank()
        || configuration.getExpectedEndpointDevice().isEmpty()){
      errors.add("MURUNT_01 service configuration expectedEndpointDevice is blank or empty.");
    }
    // The actual endpoint gets the same five checks as the expected one, including the URI pattern
    // on its host.
    if(configuration.getActualEndpointUsername() == null || configuration.getActualEndpointUsername().isBlank()
        || configuration.getActualEndpointUsername().isEmpty()){
      errors.add("MURUNT_01 service configuration actualEndpointUsername is blank or empty.");
    }
    if(configuration.getActualEndpointPassword() == null || configuration.getActualEndpointPassword().isBlank()
        || configuration.getActualEndpointPassword().isEmpty()){
      errors.add("MURUNT_01 service configuration actualEndpointPassword is blank or empty.");
    }
    if(configuration.getActualEndpointHost() == null || configuration.getActualEndpointHost().isBlank()
        || configuration.getActualEndpointHost().isEmpty()){
      errors.add("MURUNT_01 service configuration actualEndpointHost is blank or empty.");
    } else if (!configuration.getActualEndpointHost().matches(regexURI)) {
      errors.add("MURUNT_01 service configuration actualEndpointHost is invalid.");
    }
    if(configuration.getActualEndpointApp() == null || configuration.getActualEndpointApp().isBlank()
        || configuration.getActualEndpointApp().isEmpty()){
      errors.add("MURUNT_01 service configuration actualEndpointApp is blank or empty.");
    }
    if(configuration.getActualEndpointDevice() == null || configuration.getActualEndpointDevice().isBlank()
        || configuration.getActualEndpointDevice().isEmpty()){
      errors.add("MURUNT_01 service configuration actualEndpointDevice is blank or empty.");
    }
    return errors;
  }

}
