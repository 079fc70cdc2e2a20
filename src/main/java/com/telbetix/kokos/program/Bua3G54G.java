/*
 * Reads a function code and a method code from the caller's parameters, asks a G54 service for
 * either a timestamp or the current date and time, and writes every output parameter back into the
 * same program entry. Each output starts from its empty default, and only the branch that runs
 * replaces some of them. A TSM request with UTC or I31 fills one timestamp output. Every other
 * combination, including a blank method, fills the date and time outputs. The service comes from
 * an injected supplier when one is set, otherwise from a G54Impl instance held by this object.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.copy.g54.G54;
import com.telbetix.kokos.copy.g54.G54Impl;
import com.telbetix.kokos.copy.g54.G54TimestampFormat;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

/**
 * Basic data retrieval program. TSM/UTC returns a UTC timestamp and TSM/I31 a Unix timestamp;
 * any other request returns the current date and time. Outputs not produced keep 00000000 /
 * 000000 or empty values.
 */
@DocsDopedCopy(
    copy = "G54",
    changed = true,
    description = "Doped copy for timestamp and date/time management.",
    params = {
        @DocsDopedCopy.Param(
            name = "£G54FU",
            mandatory = true,
            description = "Function to execute. Supported: TSM (timestamp).",
            type = DocsDopedCopy.Param.Type.Enum,
            allowedValues = {
                @DocsDopedCopy.ParamValue(value = "TSM", description = "Timestamp function")
            }),
        @DocsDopedCopy.Param(
            name = "£G54ME",
            mandatory = false,
            description = "Method for timestamp. Supported: UTC, I31.",
            type = DocsDopedCopy.Param.Type.Enum,
            allowedValues = {
                @DocsDopedCopy.ParamValue(value = "UTC", description = "UTC timestamp"),
                @DocsDopedCopy.ParamValue(value = "I31", description = "Unix timestamp")
            }),
        @DocsDopedCopy.Param(
            name = "£G54DT",
            mandatory = false,
            description = "User date output (YYYYMMDD)."),
        @DocsDopedCopy.Param(
            name = "£G54HR",
            mandatory = false,
            description = "User time output (HHMMSS)."),
        @DocsDopedCopy.Param(
            name = "£G54DA",
            mandatory = false,
            description = "System date output (YYYYMMDD)."),
        @DocsDopedCopy.Param(
            name = "£G54HA",
            mandatory = false,
            description = "System time output (HHMMSS)."),
        @DocsDopedCopy.Param(
            name = "£G54TS",
            mandatory = false,
            description = "Timestamp output (string)."),
        @DocsDopedCopy.Param(
            name = "£G54I3",
            mandatory = false,
            description = "Unix timestamp output (string).")
    })
public class Bua3G54G extends KokosProgram {
  // Parameter names used as keys when reading from and writing to the program entry; the first two
  // are inputs and the rest are outputs.
  public static final String PARAM_FUNCTION = "£G54FU";
  public static final String PARAM_METHOD = "£G54ME";
  public static final String PARAM_USER_DATE = "£G54DT";
  public static final String PARAM_USER_TIME = "£G54HR";
  public static final String PARAM_SYSTEM_DATE = "£G54DA";
  public static final String PARAM_SYSTEM_TIME = "£G54HA";
  public static final String PARAM_TIMESTAMP = "£G54TS";
  public static final String PARAM_TIMESTAMP_UNIX = "£G54I3";

  public static final String FUNCTION_TIMESTAMP = "TSM";
  public static final String METHOD_UTC = "UTC";
  public static final String METHOD_I31 = "I31";

  // Values left in outputs the chosen branch does not produce; for example a TSM/UTC call still
  // returns date 00000000, time 000000 and a Unix timestamp of fifteen zeros.
  public static final String EMPTY_RESULT_DATE = "00000000";
  public static final String EMPTY_RESULT_TIME = "000000";
  public static final String EMPTY_RESULT_TIMESTAMP = "";
  public static final String EMPTY_RESULT_TIMESTAMP_UNIX = "000000000000000";

  // Stays null unless setG54Supplier is called, in which case getService uses it instead of
  // baseG54Impl.
  private Supplier<G54> g54Supplier = null;
  private G54 baseG54Impl = new G54Impl();

  // The supplier is called once per execute, so it may return a different G54 on each call.
  public void setG54Supplier(Supplier<G54> g54Supplier) {
    this.g54Supplier = g54Supplier;
  }

  @Override
  public LinkedHashMap<String, Value> execute(
      LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
    // Values are read and written through the program entry, and the map it returns is the
    // program's result.
    RpgProgramHelper rpgProgramHelper =
        getRpgProgramHelper(StandardPrograms.ActualDatetime.programName());
    RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);

    // Trimming removes surrounding blanks so that padded codes such as "TSM  " still equal the
    // constants; a method made only of blanks becomes empty and takes the default branch.
    String function = programEntry.getValue(PARAM_FUNCTION).asString().getValue().trim();
    String method = programEntry.getValue(PARAM_METHOD).asString().getValue().trim();

    String resultDate = EMPTY_RESULT_DATE;
    String resultTime = EMPTY_RESULT_TIME;
    String resultTimestamp = EMPTY_RESULT_TIMESTAMP;
    String resultTimestampUnix = EMPTY_RESULT_TIMESTAMP_UNIX;

    G54 g54 = getService();
    if (function.equals(FUNCTION_TIMESTAMP)) {
      // The string switch matches exactly and is case sensitive, so "utc" falls to the default and
      // returns date and time.
      switch (method) {
        case METHOD_UTC:
          resultTimestamp = g54.getTimestamp(G54TimestampFormat.UTC);
          break;
        case METHOD_I31:
          resultTimestampUnix = g54.getTimestamp(G54TimestampFormat.I31);
          break;
        default:
          resultDate = g54.getCurrentDate();
          resultTime = g54.getCurrentTime();
          break;
      }
    } else {
      // Any function other than TSM, including an empty one, ignores the method and returns the
      // current date and time.
      resultDate = g54.getCurrentDate();
      resultTime = g54.getCurrentTime();
    }
    // The user and system outputs receive the same date and time values, and all six outputs are
    // written on every call, defaults included.
    programEntry.setValue(PARAM_USER_DATE, new StringValue(resultDate, false));
    programEntry.setValue(PARAM_USER_TIME, new StringValue(resultTime, false));
    programEntry.setValue(PARAM_SYSTEM_DATE, new StringValue(resultDate, false));
    programEntry.setValue(PARAM_SYSTEM_TIME, new StringValue(resultTime, false));
    programEntry.setValue(PARAM_TIMESTAMP, new StringValue(resultTimestamp, false));
    programEntry.setValue(PARAM_TIMESTAMP_UNIX, new StringValue(resultTimestampUnix, false));
    return programEntry.getParams();
  }

  // Package-private lookup: the supplier takes precedence whenever it is non-null, otherwise the
  // single instance created with this object is returned.
  G54 getService() {
    return g54Supplier == null ? baseG54Impl : g54Supplier.get();
  }
}
