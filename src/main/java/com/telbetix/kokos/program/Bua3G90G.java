/*
 * Bridges an RPG call of the G90 copy to a Java G90 service. execute wraps the incoming parameters
 * in a program entry, turns the raw £G90WK string into G90Options, and routes on the trimmed
 * function and method codes to the service. Only function LET with methods SETLL, READ or FINE, or
 * a blank function with FINE, reach the service; every other combination ends in an exception. The
 * returned G90Result is then written back into the string, indicator, message and £G90WK
 * parameters. The service comes from an injectable supplier when one is set, otherwise from a
 * lazily built G90Impl cached on the instance.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.copy.g90.G90;
import com.telbetix.kokos.copy.g90.G90Impl;
import com.telbetix.kokos.copy.g90.G90Options;
import com.telbetix.kokos.copy.g90.G90OptionsAdapter;
import com.telbetix.kokos.copy.g90.G90Result;
import com.telbetix.kokos.copy.g90.G90ResultAdapter;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parameter list here is documentation metadata; the code reads and writes the keys held in
 * the PARAM_ constants below, and £G90SO appears twice because the same key is both the mode input
 * and the string output.
 */
@DocsDopedCopy(
        copy = "G90",
        changed = true,
        description = "Java implementation of the RPGLE G90 copy. Handles business functions (LET, UPD, INC, COS, NOT) and methods (SETLL, READ, FINE) for file/member operations, adapting IBM i logic to Java.",
        params = {
                @DocsDopedCopy.Param(
                        name = "£G90FU",
                        mandatory = true,
                        description = "Business function to execute (LET, UPD, INC, COS, NOT)",
                        type = DocsDopedCopy.Param.Type.Enum,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(value = "LET", description = "Read operation"),
                                @DocsDopedCopy.ParamValue(value = "UPD", description = "Update operation"),
                                @DocsDopedCopy.ParamValue(value = "INC", description = "Include operation"),
                                @DocsDopedCopy.ParamValue(value = "COS", description = "Constants operation"),
                                @DocsDopedCopy.ParamValue(value = "NOT", description = "Note operation")
                        }
                ),
                @DocsDopedCopy.Param(
                        name = "£G90ME",
                        mandatory = true,
                        description = "Method to execute within the function (SETLL, READ, FINE)",
                        type = DocsDopedCopy.Param.Type.Enum,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(value = "SETLL", description = "Position and read first record"),
                                @DocsDopedCopy.ParamValue(value = "READ", description = "Read next record"),
                                @DocsDopedCopy.ParamValue(value = "FINE", description = "End execution")
                        }
                ),
                @DocsDopedCopy.Param(
                        name = "£G90SO",
                        mandatory = false,
                        description = "Execution mode/context for the operation"
                ),
                @DocsDopedCopy.Param(
                        name = "£G90WK",
                        mandatory = false,
                        description = "Options for execution or result output, structure depends on function/method"
                ),
                @DocsDopedCopy.Param(
                        name = "£G90TB",
                        mandatory = false,
                        description = "Ignore blank lines (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90ST",
                        mandatory = false,
                        description = "Process only tagged records (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90II",
                        mandatory = false,
                        description = "Import include option (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90ES",
                        mandatory = false,
                        description = "Remove special characters (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90TV",
                        mandatory = false,
                        description = "Text in TXT option (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90IP",
                        mandatory = false,
                        description = "Paragraph indent option (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90LM",
                        mandatory = false,
                        description = "Force member read (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90TG",
                        mandatory = false,
                        description = "Tag output (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90UM",
                        mandatory = false,
                        description = "Last edit date output (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90NF",
                        mandatory = false,
                        description = "File name (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90NM",
                        mandatory = false,
                        description = "Member name (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90SQ",
                        mandatory = false,
                        description = "Sequence (option for £G90WK)",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90SO",
                        mandatory = false,
                        description = "String output/result",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G9035",
                        mandatory = false,
                        description = "Indicator 35 output/result",
                        type = DocsDopedCopy.Param.Type.Numeric
                ),
                @DocsDopedCopy.Param(
                        name = "£G9036",
                        mandatory = false,
                        description = "Indicator 36 output/result",
                        type = DocsDopedCopy.Param.Type.Numeric
                ),
                @DocsDopedCopy.Param(
                        name = "£G90MS",
                        mandatory = false,
                        description = "Code message output/result",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = "£G90FI",
                        mandatory = false,
                        description = "End message output/result",
                        type = DocsDopedCopy.Param.Type.String
                )
        }
)
public class Bua3G90G extends KokosProgram {

    private final static Logger LOGGER = LoggerFactory.getLogger(Bua3G90G.class);

    public static final String PARAM_FUNCTION = "£G90FU";
    public static final String PARAM_METHOD = "£G90ME";
    // Same key as PARAM_STRING: execute reads the mode from £G90SO before the service runs, then
    // overwrites that parameter with the result string, so the caller gets the mode replaced.
    public static final String PARAM_MODE = "£G90SO";
    // Two-way parameter: its raw text is parsed into G90Options on entry and, after the call,
    // rebuilt by G90ResultAdapter from that same raw text plus the result.
    public static final String PARAM_OPTIONS_OR_RESULT = "£G90WK";
    public static final String PARAM_IGNORE_BLANK = "£G90TB";
    public static final String PARAM_ONLY_TAG = "£G90ST";
    public static final String PARAM_IMPORT_INCLUDE = "£G90II";
    public static final String PARAM_REMOVE_SPECIAL_CHAR = "£G90ES";
    public static final String PARAM_TEXT_IN_TXT = "£G90TV";
    public static final String PARAM_PARAGRAPH_INDENT = "£G90IP";
    public static final String PARAM_FORCE_MBR_READ = "£G90LM";
    public static final String PARAM_TAG = "£G90TG";
    public static final String PARAM_LAST_EDIT_DATE = "£G90UM";
    public static final String PARAM_NAME_LIBRARY = "£G90NL";
    public static final String PARAM_NAME_FILE = "£G90NF";
    public static final String PARAM_NAME_MEMBER = "£G90NM";
    public static final String PARAM_SEQUENCE = "£G90SQ";
    public static final String PARAM_STRING = "£G90SO";
    // Set to IntValue ONE when the result's indicator35 flag is true and ZERO otherwise;
    // PARAM_INDICATOR_36 follows the same rule with indicator36.
    public static final String PARAM_INDICATOR_35 = "£G9035";
    public static final String PARAM_INDICATOR_36 = "£G9036";
    public static final String PARAM_CODE_MESSAGE = "£G90MS";
    public static final String PARAM_END_MESSAGE = "£G90FI";

    public static final String VAR_G90DS = "£G90DS";

    // Function codes compared against the trimmed £G90FU value; only LET is routed to the service,
    // while UPD, INC, COS and NOT raise UnsupportedOperationException.
    public static final String FUNCTION_LET = "LET";
    public static final String FUNCTION_UPD = "UPD";
    public static final String FUNCTION_INC = "INC";
    public static final String FUNCTION_COS = "COS";
    public static final String FUNCTION_NOT = "NOT";

    // Method codes compared against the trimmed £G90ME value; under LET each maps to one service
    // call, and with a blank function only FINE is accepted.
    public static final String METHOD_SETLL = "SETLL";
    public static final String METHOD_READ = "READ";
    public static final String METHOD_FINE = "FINE";

    // Optional factory for the service; when non-null it is called once per execute, so each call
    // may get a different instance and baseG90ServiceImpl is not built.
    private Supplier<G90> g90Supplier = null;

    // Cached default service, created on the first execute without a supplier and then reused, so
    // it keeps the ExecutionContext of that first call.
    private G90 baseG90ServiceImpl = null;

    // Takes effect on the next execute; it does not clear a G90Impl already cached in
    // baseG90ServiceImpl, which simply stops being consulted while the supplier is set.
    public void setG90Supplier(Supplier<G90> supplier) {
        this.g90Supplier = supplier;
    }

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        // The same helper instance is passed to both adapters, so options are parsed and the
        // result is rebuilt against one parameter layout.
        RpgProgramHelper rpgProgramHelper = getRpgProgramHelper(StandardPrograms.ReadBase.programName());
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);
        LOGGER.debug("Executing {} with params: {}", StandardPrograms.ReadBase.programName(), params.toString().replace("\n", ""));

        G90 service = getService(context);
        // The raw £G90WK text is kept in a final local because it is needed twice: now to build
        // the options, and after execution as the base the result is written over.
        final String optionsResultRaw = programEntry.getValue(PARAM_OPTIONS_OR_RESULT).asString().getValue();
        final G90Options options = G90OptionsAdapter.adapt(rpgProgramHelper, optionsResultRaw);

        // Only the function code is trimmed here; method and mode are trimmed inside
        // executeFunction, so for example function '  LET' with method 'READ ' still reaches
        // executeLetRead.
        G90Result result = executeFunction(service, programEntry.getValue(PARAM_FUNCTION).asString().getValue().trim(), programEntry, options);
        programEntry.setValue(PARAM_STRING, new StringValue(result.string(), false));
        programEntry.setValue(PARAM_INDICATOR_35, result.indicator35() ? IntValue.Companion.getONE() : IntValue.Companion.getZERO());
        programEntry.setValue(PARAM_INDICATOR_36, result.indicator36() ? IntValue.Companion.getONE() : IntValue.Companion.getZERO());
        programEntry.setValue(PARAM_CODE_MESSAGE, new StringValue(result.message().getValue(), false));
        // The £G90WK output is computed by G90ResultAdapter from the original raw string together
        // with the result and the parsed options, and replaces the text the caller passed in.
        programEntry.setValue(PARAM_OPTIONS_OR_RESULT,
                new StringValue(G90ResultAdapter.adapt(rpgProgramHelper, optionsResultRaw, result, options), false));

        LOGGER.debug("End execution {} with params: {}", StandardPrograms.ReadBase.programName(), programEntry.getParams().toString().replace("\n", ""));
        // The caller receives the entry's parameter map: the inputs plus the five values written
        // above, with £G90SO now holding the result string instead of the mode.
        return programEntry.getParams();
    }

    // Reads method and mode from the entry and trims them, then dispatches: a blank function name
    // goes to executeNoFunction, LET to executeLet, and the four other known codes or any unknown
    // code to an exception. Because mode is trimmed, an all-space £G90SO reaches the service as an
    // empty string.
    private G90Result executeFunction(G90 service, String functionName, RpgProgramHelper.ProgramEntry programEntry, G90Options options) throws Exception {
        String method = programEntry.getValue(PARAM_METHOD).asString().getValue().trim();
        String mode = programEntry.getValue(PARAM_MODE).asString().getValue().trim();
        G90Result result;
        if (functionName.isBlank()) {
            result = executeNoFunction(service, method, mode, options);
        } else {
            switch (functionName) {
                case FUNCTION_LET -> result = executeLet(service, method, mode, options);
                // notImplementedMethod throws on its own, so the surrounding throw never
                // completes; it only lets the compiler see that this branch ends without assigning
                // result.
                case FUNCTION_UPD -> throw notImplementedMethod(FUNCTION_UPD, method);
                case FUNCTION_INC -> throw notImplementedMethod(FUNCTION_INC, method);
                case FUNCTION_COS -> throw notImplementedMethod(FUNCTION_COS, method);
                case FUNCTION_NOT -> throw notImplementedMethod(FUNCTION_NOT, method);
                default -> throw notImplementedFunction(functionName);
            }
        }
        return result;
    }

    // Maps LET's methods one to one onto the service; READ alone is called without the mode, so
    // the mode only matters for SETLL and FINE. An unknown method such as 'WRITE' throws
    // UnsupportedOperationException naming LET.
    private G90Result executeLet(G90 service, String methodName, String mode, G90Options options) throws Exception {
        return switch (methodName) {
            case METHOD_SETLL -> service.executeLetSetll(mode, options);
            case METHOD_READ -> service.executeLetRead(options);
            case METHOD_FINE -> service.executeLetFine(mode,options);
            default -> throw notImplementedMethod(FUNCTION_LET, methodName);
        };
    }

    // Handles a call with no function code; makeBlankResult is reached through a cast to G90Impl,
    // so only that class can serve it. With FINE it returns the blank result, any other method
    // throws UnsupportedOperationException with '<NOT SPECIFIED>' as function, and a
    // supplier-provided service of another class throws IllegalStateException before the method is
    // checked.
    private G90Result executeNoFunction(G90 service, String methodName, String mode, G90Options options) {
        if (service instanceof G90Impl) {
            return switch (methodName) {
                case METHOD_FINE -> ((G90Impl) service).makeBlankResult(mode,options);
                default -> throw notImplementedMethod("<NOT SPECIFIED>", methodName);
            };
        } else {
            throw new IllegalStateException(
                    "Service is not an instance of G90Impl and I cannot perform the NO FUNCTION operation for '%s' method".formatted(methodName));
        }
    }

    // Returns the supplier's instance when a supplier is set, otherwise the cached G90Impl;
    // context is used only when that cached instance is first created.
    private G90 getService(ExecutionContext context) {
        if (g90Supplier != null) {
            return g90Supplier.get();
        } else {
            if (baseG90ServiceImpl == null) {
                baseG90ServiceImpl = new G90Impl(context);
            }
            return baseG90ServiceImpl;
        }
    }

    // Builds the message and throws UnsupportedOperationException itself; the declared return type
    // only lets call sites write throw notImplementedFunction(...) so the compiler sees the branch
    // end.
    private UnsupportedOperationException notImplementedFunction(String function) {
        final String message = "Function '%s' is invalid or not implemented".formatted(function);
        throw new UnsupportedOperationException(message);
    }


    // Same pattern for methods: for example function LET with method WRITE throws "Method 'WRITE'
    // is invalid or not implemented for function 'LET'".
    private UnsupportedOperationException notImplementedMethod(String function, String method) {
        final String message = "Method '%s' is invalid or not implemented for function '%s'".formatted(method, function);
        throw new UnsupportedOperationException(message);
    }
}
