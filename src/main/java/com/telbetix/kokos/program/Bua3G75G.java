/*
 * Dispatches a function code (RIT or LET) and a method code to a G75 service and copies the
 * returned content into subfields of a data-structure parameter. RIT methods work on the members
 * of a named file, and LET methods work on the records of one member of that file. After a
 * successful call, execute writes the result message, sets the progressive from the result, and
 * sets indicator 1 to signal whether the message is FINE. Any exception, whether from the service
 * or from an unsupported code, is caught in execute, which then only sets indicator 1 to true and
 * returns. Without an injected supplier, one G75Impl is created lazily and reused by later calls
 * on the same object.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.copy.g75.G75;
import com.telbetix.kokos.copy.g75.G75Impl;
import com.telbetix.kokos.copy.g75.G75Result;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

/**
 * This program simulate B£G75G which is manage on member file and available functionalities:<br>
 * <br>
 * RIT (INI, ALL) to retrieve members from file<br>
 * LET (SETLL, READ, FINE) to retrieve records from member<br>
 */
@DocsDopedCopy(
    copy = "G75",
    changed = true,
    description =
        "Handles retrieval and reading of file members, simulating RPG program logic. Supports"
            + " functions for retrieving member lists and reading member content, with methods for"
            + " initialization, sequential processing, setting read pointers, reading records, and"
            + " finalizing. Updates progress and status indicators based on execution.",
    params = {
      @DocsDopedCopy.Param(
          name = "£G75FU",
          mandatory = true,
          description = "Function to execute: RIT (retrieve member list), LET (read member content).",
          type = DocsDopedCopy.Param.Type.Enum,
          allowedValues = {
            @DocsDopedCopy.ParamValue(value = "RIT", description = "Retrieve member list"),
            @DocsDopedCopy.ParamValue(value = "LET", description = "Read member content")
          }),
      @DocsDopedCopy.Param(
          name = "£G75ME",
          mandatory = true,
          description =
              "Method to execute: INI (initialize), ALL (process all members), SETLL (set lower limit), READ (read next record), FINE (finalize reading).",
          type = DocsDopedCopy.Param.Type.Enum,
          allowedValues = {
            @DocsDopedCopy.ParamValue(value = "INI", description = "Initialize reading process"),
            @DocsDopedCopy.ParamValue(value = "ALL", description = "Process all members in file"),
            @DocsDopedCopy.ParamValue(
                value = "SETLL",
                description = "Set pointer to beginning of member"),
            @DocsDopedCopy.ParamValue(value = "READ", description = "Read next record from member"),
            @DocsDopedCopy.ParamValue(
                value = "FINE",
                description = "Finalize reading process")
          }),
      @DocsDopedCopy.Param(
          name = "£G75NF",
          mandatory = true,
          description = "File name within the library.",
          type = DocsDopedCopy.Param.Type.String),
      @DocsDopedCopy.Param(
          name = "£G75NM",
          mandatory = false,
          description = "Member name within the file.",
          type = DocsDopedCopy.Param.Type.String),
      @DocsDopedCopy.Param(
          name = "£G75SDO",
          mandatory = false,
          description = "Progressive: tracks reading progress of the member.",
          type = DocsDopedCopy.Param.Type.Numeric),
      @DocsDopedCopy.Param(
          name = "£G75MS",
          mandatory = false,
          description = "Status message (e.g., CONT, FINE).",
          type = DocsDopedCopy.Param.Type.String),
      @DocsDopedCopy.Param(
          name = "£G7535",
          mandatory = false,
          description = "Indicator 1 (status flag, 0=ok, 1=error).",
          type = DocsDopedCopy.Param.Type.Numeric),
      @DocsDopedCopy.Param(
          name = "£G7536",
          mandatory = false,
          description = "Indicator 2 (status flag).",
          type = DocsDopedCopy.Param.Type.Numeric),
      @DocsDopedCopy.Param(
          name = "£G75DS",
          mandatory = false,
          description = "Data structure reference.",
          type = DocsDopedCopy.Param.Type.String),
      @DocsDopedCopy.Param(
          name = "£G75CO",
          mandatory = false,
          description = "Data structure content.",
          type = DocsDopedCopy.Param.Type.String),
      @DocsDopedCopy.Param(
          name = "£G75MB",
          mandatory = false,
          description = "Data structure member.",
          type = DocsDopedCopy.Param.Type.String)
    })
public class Bua3G75G extends KokosProgram {

  // Keys into the program entry; PARAM_DS names a data structure whose subfields PARAM_DS_CONTENT
  // and PARAM_DS_MEMBER are written with setFieldValue rather than setValue.
  public static final String PARAM_FUNCTION = "£G75FU";
  public static final String PARAM_METHOD = "£G75ME";
  public static final String PARAM_LIBRARY = "£G75NL";
  public static final String PARAM_FILE = "£G75NF";
  public static final String PARAM_MEMBER = "£G75NM";
  public static final String PARAM_PROGRESSIVE = "£G75SDO";
  public static final String PARAM_MESSAGE = "£G75MS";
  public static final String PARAM_INDICATOR_1 = "£G7535";
  public static final String PARAM_INDICATOR_2 = "£G7536";
  public static final String PARAM_DS = "£G75DS";
  public static final String PARAM_DS_CONTENT = "£G75CO";
  public static final String PARAM_DS_MEMBER = "£G75MB";

  // Codes compared after trimming the inputs, with exact, case-sensitive string matching in the
  // switches.
  public static final String FUNCTION_RIT = "RIT";
  public static final String FUNCTION_LET = "LET";
  public static final String METHOD_INI = "INI";
  public static final String METHOD_ALL = "ALL";
  public static final String METHOD_SETLL = "SETLL";
  public static final String METHOD_READ = "READ";
  public static final String METHOD_FINE = "FINE";

  public static final String MESSAGE_CONT = "CONT";
  public static final String MESSAGE_FINE = "FINE";

  // Created on the first getService call that finds no supplier, using that call's context, and
  // then returned by every later call on this object without a supplier.
  private G75 baseG75Impl = null;
  private Supplier<G75> g75Supplier = null;

  // Once set to a non-null supplier, it is consulted on every execute and baseG75Impl is no longer
  // created or used.
  public void setG75Supplier(Supplier<G75> g75Supplier) {
    this.g75Supplier = g75Supplier;
  }

  @Override
  public LinkedHashMap<String, Value> execute(
      LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
    // The helper is looked up by the literal program name, and the entry built from params holds
    // both inputs and outputs.
    RpgProgramHelper rpgProgramHelper = getRpgProgramHelper("B£G75G");
    RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);
    String function = programEntry.getValue(PARAM_FUNCTION).asString().getValue().trim();
    String method = programEntry.getValue(PARAM_METHOD).asString().getValue().trim();

    // Each branch of the switch either assigns result or throws, so result is definitely assigned
    // after the try block.
    G75Result result;
    G75 g75 = getService(context);
    try {
      // Codes are trimmed before matching, so padded values such as "RIT  " are accepted; anything
      // else reaches the default and throws.
      switch (function) {
        case FUNCTION_RIT:
          result = executeRIT(g75, method, programEntry);
          break;
        case FUNCTION_LET:
          result = executeLET(g75, method, programEntry);
          break;
        default:
          throw notImplementedFunction(function);
      }
    } catch (Exception exception) {
      // On any failure only indicator 1 is set to true; message and progressive keep whatever the
      // caller passed in, and data-structure subfields written before the failure stay written.
      programEntry.setValue(PARAM_INDICATOR_1, BooleanValue.Companion.getTRUE());
      return programEntry.getParams();
    }

    // The message from the result drives all three outputs below, so indicator 1 is true both
    // after an error and after a normal FINE.
    String message = result.message();
    programEntry.setValue(PARAM_MESSAGE, new StringValue(message, false));
    // For example, a CONT result with progressive 12 yields progressive IntValue 12 and indicator
    // 1 FALSE, while a FINE result yields an empty string progressive and indicator 1 TRUE.
    programEntry.setValue(
        PARAM_PROGRESSIVE,
        message.equals(MESSAGE_FINE) ? new StringValue("", false) : new IntValue(result.progressive()));
    programEntry.setValue(
        PARAM_INDICATOR_1,
        message.equals(MESSAGE_FINE) ? BooleanValue.Companion.getTRUE() : BooleanValue.Companion.getFALSE());
    return programEntry.getParams();
  }

  // Both RIT methods read only the file parameter; the member name returned by the service goes
  // into the data-structure member subfield, and the content subfield is cleared to an empty
  // string.
  private G75Result executeRIT(G75 g75, String method, RpgProgramHelper.ProgramEntry programEntry) {
    switch (method) {
      case METHOD_INI:
        {
          String file = programEntry.getValue(PARAM_FILE).asString().getValue().trim();
          // INI calls startReading, while ALL calls retrieveNextMember with the same file name.
          G75Result result = g75.startReading(file);
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_CONTENT, new StringValue("", false));
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_MEMBER, new StringValue(result.content(), false));
          return result;
        }
      case METHOD_ALL:
        {
          String file = programEntry.getValue(PARAM_FILE).asString().getValue().trim();
          G75Result result = g75.retrieveNextMember(file);
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_CONTENT, new StringValue("", false));
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_MEMBER, new StringValue(result.content(), false));
          return result;
        }
      default:
        // An unsupported RIT method throws here and is caught in execute.
        throw notImplementedMethod(FUNCTION_RIT, method);
    }
  }

  // All LET methods read both file and member; the service's content goes into the content
  // subfield and the member subfield is cleared, the reverse of what RIT writes.
  private G75Result executeLET(G75 g75, String method, RpgProgramHelper.ProgramEntry programEntry) {
    switch (method) {
      case METHOD_SETLL:
        {
          String file = programEntry.getValue(PARAM_FILE).asString().getValue().trim();
          String member = programEntry.getValue(PARAM_MEMBER).asString().getValue().trim();
          // SETLL calls startMemberRead, READ calls readNextFromMember, and FINE calls
          // finalizeMemberRead, each with the same file and member pair.
          G75Result result = g75.startMemberRead(file, member);
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_CONTENT, new StringValue(result.content(), false));
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_MEMBER, new StringValue("", false));
          return result;
        }
      case METHOD_READ:
        {
          String file = programEntry.getValue(PARAM_FILE).asString().getValue().trim();
          String member = programEntry.getValue(PARAM_MEMBER).asString().getValue().trim();
          G75Result result = g75.readNextFromMember(file, member);
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_CONTENT, new StringValue(result.content(), false));
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_MEMBER, new StringValue("", false));
          return result;
        }
      case METHOD_FINE:
        {
          String file = programEntry.getValue(PARAM_FILE).asString().getValue().trim();
          String member = programEntry.getValue(PARAM_MEMBER).asString().getValue().trim();
          G75Result result = g75.finalizeMemberRead(file, member);
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_CONTENT, new StringValue(result.content(), false));
          programEntry.setFieldValue(PARAM_DS, PARAM_DS_MEMBER, new StringValue("", false));
          return result;
        }
      default:
        // An unsupported LET method throws here and is caught in execute.
        throw notImplementedMethod(FUNCTION_LET, method);
    }
  }

  // The helper throws the exception itself instead of returning it, so the throw at the call site
  // is never reached and the exception propagates straight to the catch in execute.
  private IllegalStateException notImplementedFunction(String function) {
    String errorMessage = "Function %s is invalid or not implemented".formatted(function);
    throw new IllegalStateException(errorMessage);
  }

  // Also throws directly, with a message naming both the method and the function it was paired
  // with.
  private IllegalStateException notImplementedMethod(String function, String method) {
    String errorMessage =
        "Method %s is invalid or not implemented for function %s".formatted(method, function);
    throw new IllegalStateException(errorMessage);
  }

  // The supplier, when present, takes precedence; otherwise the cached implementation is built
  // once from the context of the first call.
  private G75 getService(ExecutionContext context) {
    if (g75Supplier != null) {
      return g75Supplier.get();
    } else if (baseG75Impl == null) {
      baseG75Impl = new G75Impl(context);
    }
    return baseG75Impl;
  }
}
