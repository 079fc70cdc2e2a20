/*
 * Runs an RPG service for a Fun request through the Jariko interpreter and can record daily
 * execution statistics. dispatch builds a fresh JarikoCallbackHandler for each call and hands it
 * to the optional post-create callback. It then turns the Fun into £UIBDS entry parameters via
 * buildEntryValues and passes them to JarikoCaller, with the Fun's service name as the program.
 * Whether the call succeeds or throws, the finally block appends a statistics row when a
 * statistics base path is configured, then cleans up the handler's telemetry. The shared
 * ProgramCaller supplies both the entry template and the execution context that the statistics
 * writer reads.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.rpgle.JarikoCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.rpgle.util.StatisticsFunTsvManager;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.UnlimitedStringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Main Program Caller
 */
public class RpgleServiceCaller {

  /**
   * Name passed to the ProgramCaller to obtain the program helper whose entry layout
   * buildEntryValues fills.
   */
  private static final String RPGLE_ENTRY_TEMPLATE_FILE = "__ENTRY__";
  /**
   * Data structure that receives every entry field set in buildEntryValues.
   */
  private static final String UIBDS = "£UIBDS";
  private final ProgramCaller programCaller;
  /**
   * Optional hook; when set, it receives each newly created callback handler before the program
   * runs, so it can register callbacks for that single dispatch.
   */
  private Consumer<JarikoCallbackHandler> postCreateCallbackHandler = null;

  public RpgleServiceCaller(ProgramCaller programCaller) {
    this.programCaller = programCaller;
  }

  public void setPostCreateCallbackHandler(Consumer<JarikoCallbackHandler> postCreateCallbackHandler) {
    this.postCreateCallbackHandler = postCreateCallbackHandler;
  }

  public void dispatch(Fun fun) throws Exception {
    // A new handler for each dispatch keeps statement counts and telemetry separate between calls.
    JarikoCallbackHandler jarikoCallbackHandler = new JarikoCallbackHandler();

    if (postCreateCallbackHandler!= null){
      postCreateCallbackHandler.accept(jarikoCallbackHandler);
    }

    // Stays true unless the call throws; the finally block reports it as the execution status.
    boolean executed = true;
    try {
      Map<String, Value> entryValues = buildEntryValues(fun);
      // The Fun's service name is the program to run; the last argument is passed as null.
      new JarikoCaller(jarikoCallbackHandler).call(fun.getService(), entryValues,
        programCaller, null);
    } catch(Exception e) {
      executed = false;
      // Rethrown unchanged, so callers see the original failure after the finally block has run.
      throw e;
    } finally {
      // Statistics are written only when a base path is configured; when it is null, the finally
      // block only cleans up telemetry.
      String basePathFunStatistics = programCaller.getExecutionContext().getApp().getRpgle().getBasePathFunStatistics();
      if ( basePathFunStatistics!=null){
        // The statement count comes from the same handler the interpreter used, so it covers only
        // this call.
        writeTsvForStatisticsFun(fun.toString(),executed, jarikoCallbackHandler.getStatementCount());
      }
      JarikoCallbackTelemetryHandler telemetry = jarikoCallbackHandler.getTelemetryHandler();
      // Runs after the statistics write, on both the success and the failure path.
      telemetry.cleanup();
    }
  }

  private Map<String, Value> buildEntryValues(Fun funObj) {
    // Each call gets a new entry, so values from a previous Fun never carry over.
    RpgProgramHelper.ProgramEntry entry = programCaller.getRpgProgramHelper(RPGLE_ENTRY_TEMPLATE_FILE).newProgramEntry();
    // Every field falls back to an empty string when its source is null; component, service and
    // function use StringValue, and the rest use UnlimitedStringValue.
    entry.setFieldValue(UIBDS, "£UIBPG", new StringValue(funObj.getComponent() != null? funObj.getComponent() : "", false));
    entry.setFieldValue(UIBDS, "£UIBFU", new StringValue(funObj.getService() != null ? funObj.getService() : "", false));
    entry.setFieldValue(UIBDS, "£UIBME", new StringValue(funObj.getFunction() != null ? funObj.getFunction() : "", false));
    // Object fields need both the object and the part to be non-null; for example, a null
    // getObj1() sets £UIBT1, £UIBP1 and £UIBK1 all to empty.
    entry.setFieldValue(UIBDS, "£UIBT1", new UnlimitedStringValue(funObj.getObj1() != null && funObj.getObj1().getT() != null ? funObj.getObj1().getT() : ""));
    entry.setFieldValue(UIBDS, "£UIBP1", new UnlimitedStringValue(funObj.getObj1() != null && funObj.getObj1().getP() != null ? funObj.getObj1().getP() : ""));
    entry.setFieldValue(UIBDS, "£UIBK1", new UnlimitedStringValue(funObj.getObj1() != null && funObj.getObj1().getK() != null ? funObj.getObj1().getK() : ""));
    entry.setFieldValue(UIBDS, "£UIBT2", new UnlimitedStringValue(funObj.getObj2() != null && funObj.getObj2().getT() != null ? funObj.getObj2().getT() : ""));
    entry.setFieldValue(UIBDS, "£UIBP2", new UnlimitedStringValue(funObj.getObj2() != null && funObj.getObj2().getP() != null ? funObj.getObj2().getP() : ""));
    entry.setFieldValue(UIBDS, "£UIBK2", new UnlimitedStringValue(funObj.getObj2() != null && funObj.getObj2().getK() != null ? funObj.getObj2().getK() : ""));
    entry.setFieldValue(UIBDS, "£UIBT3", new UnlimitedStringValue(funObj.getObj3() != null && funObj.getObj3().getT() != null ? funObj.getObj3().getT() : ""));
    entry.setFieldValue(UIBDS, "£UIBP3", new UnlimitedStringValue(funObj.getObj3() != null && funObj.getObj3().getP() != null ? funObj.getObj3().getP() : ""));
    entry.setFieldValue(UIBDS, "£UIBK3", new UnlimitedStringValue(funObj.getObj3() != null && funObj.getObj3().getK() != null ? funObj.getObj3().getK() : ""));
    // The Fun's P value goes to £UIBPA, between the third and fourth object groups.
    entry.setFieldValue(UIBDS, "£UIBPA", new UnlimitedStringValue(funObj.getP() != null ? funObj.getP() : ""));
    entry.setFieldValue(UIBDS, "£UIBT4", new UnlimitedStringValue(funObj.getObj4() != null && funObj.getObj4().getT() != null ? funObj.getObj4().getT() : ""));
    entry.setFieldValue(UIBDS, "£UIBP4", new UnlimitedStringValue(funObj.getObj4() != null && funObj.getObj4().getP() != null ? funObj.getObj4().getP() : ""));
    entry.setFieldValue(UIBDS, "£UIBK4", new UnlimitedStringValue(funObj.getObj4() != null && funObj.getObj4().getK() != null ? funObj.getObj4().getK() : ""));
    entry.setFieldValue(UIBDS, "£UIBT5", new UnlimitedStringValue(funObj.getObj5() != null && funObj.getObj5().getT() != null ? funObj.getObj5().getT() : ""));
    entry.setFieldValue(UIBDS, "£UIBP5", new UnlimitedStringValue(funObj.getObj5() != null && funObj.getObj5().getP() != null ? funObj.getObj5().getP() : ""));
    entry.setFieldValue(UIBDS, "£UIBK5", new UnlimitedStringValue(funObj.getObj5() != null && funObj.getObj5().getK() != null ? funObj.getObj5().getK() : ""));
    entry.setFieldValue(UIBDS, "£UIBT6", new UnlimitedStringValue(funObj.getObj6() != null && funObj.getObj6().getT() != null ? funObj.getObj6().getT() : ""));
    entry.setFieldValue(UIBDS, "£UIBP6", new UnlimitedStringValue(funObj.getObj6() != null && funObj.getObj6().getP() != null ? funObj.getObj6().getP() : ""));
    entry.setFieldValue(UIBDS, "£UIBK6", new UnlimitedStringValue(funObj.getObj6() != null && funObj.getObj6().getK() != null ? funObj.getObj6().getK() : ""));
    entry.setFieldValue(UIBDS, "£UIBSG", new UnlimitedStringValue(funObj.getSG() != null ? funObj.getSG() : ""));
    entry.setFieldValue(UIBDS, "£UIBSS", new UnlimitedStringValue(funObj.getSS() != null ? funObj.getSS() : ""));
    // The Fun's INPUT text is passed as £UIBD1.
    entry.setFieldValue(UIBDS, "£UIBD1", new UnlimitedStringValue(funObj.getINPUT() != null ? funObj.getINPUT() : ""));
    // JarikoCaller receives the params map of the filled entry as the program's entry values.
    return entry.getParams();
  }


  /**
   * Appends one row per dispatch to a daily file for each user app; the file name is the app name,
   * a dash, the current date as yyyyMMdd and .tsv, so app demo yields demo- followed by eight
   * digits and .tsv.
   */
  private void writeTsvForStatisticsFun(String fun, boolean statusExecution, long statementExecuted) throws IOException {
    Path basePath = new File(this.programCaller.getExecutionContext().getApp().getRpgle().getBasePathFunStatistics()).toPath();
    String filename = String.format("%s-%s", this.programCaller.getExecutionContext().getUser().getApp(), new SimpleDateFormat("yyyyMMdd").format(new Date()));
    File file = new File(basePath.toFile(), filename + ".tsv");

    // The directory is created on first use; an IOException here propagates unwrapped, unlike
    // failures inside the try below.
    if (!basePath.toFile().exists()) {
      Files.createDirectories(basePath);
    }

    // Checked before the FileWriter opens, because opening in append mode creates the file and
    // would make every file look as if it already existed.
    boolean isNew = !Files.exists(file.toPath());
    try (StatisticsFunTsvManager statisticsFunTsvManager = new StatisticsFunTsvManager(new FileWriter(file, true), fun, isNew)) {
      Long nStatements = statementExecuted;
      ArrayList<String> warnings = new ArrayList<>();
      // Outside develop mode, the statement count is written as null and a warning is added to the
      // row instead.
      if (!this.programCaller.getExecutionContext().getApp().getDevelop()) {
        nStatements = null;
        warnings.add("If you set in your environment rpgle/basePathFunStatistics you have to set develop: true");
      }
      statisticsFunTsvManager.append(statusExecution, nStatements, warnings);
    } catch (Exception e) {
      // Failures from the manager, including its close at the end of the try-with-resources,
      // surface as a RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
