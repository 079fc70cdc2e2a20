/*
 * Exposes the wired-table service as a callable program. It reads function, method, sector and
 * element from the parameter entry, sends CTR to checkTable and GES with method C to
 * manageTableRead, then writes the result's table-exists flag, decodification, standard field and
 * two indicators back. Input and output parameters are logged around the call. The service comes
 * from an optional supplier, or else from one Bua3AR14Impl built from the wired-table compilation
 * unit and kept for the life of the instance. An unknown function or method throws
 * UnsupportedOperationException before any output is set.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.copy.johndoe.Bua3AR14Impl;
import com.telbetix.kokos.copy.johndoe.Bua3AR14Result;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.util.ParamsLogger;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsDopedCopy(
        copy = "JOHNDOE",
        changed = true,
        description = "Service program that provides functionality for managing and retrieving data from cable tables based on sector and element inputs. It processes compile-time arrays to decode and return table-specific information.",
        params = {
                @DocsDopedCopy.Param(
                        name = Bua3AR14.PARAM_FUNCTION,
                        mandatory = true,
                        description = "Function to execute",
                        type = DocsDopedCopy.Param.Type.String,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(
                                        value = "CTR",
                                        description = "Checks the existence of a sector as wired table"
                                ),
                                @DocsDopedCopy.ParamValue(
                                        value = "GES",
                                        description = "Retrieves information about a specific sector/element from a wired table"
                                )
                        }
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR14.PARAM_METHOD,
                        mandatory = false,
                        description = "Method to execute",
                        type = DocsDopedCopy.Param.Type.Enum,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(
                                        value = "C",
                                        description = "Read"
                                )
                        }
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR14.PARAM_SECTOR,
                        mandatory = true,
                        description = "Sector to find",
                        type = DocsDopedCopy.Param.Type.String,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(
                                        value = "*CNTT",
                                        description = "Application objects"
                                ),
                                @DocsDopedCopy.ParamValue(
                                        value = "B£A",
                                        description = "Application"
                                ),
                                @DocsDopedCopy.ParamValue(
                                        value = "B£AMO",
                                        description = "Application modules"
                                ),
                                @DocsDopedCopy.ParamValue(
                                        value = "*CNOJ",
                                        description = "Operating System objects"
                                )
                        }
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR14.PARAM_ELEMENT,
                        mandatory = true,
                        description = "Element to find",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR14.PARAM_TABLE_EXISTS,
                        mandatory = false,
                        description = "Table exists flag",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR14.PARAM_DECODIFICATION,
                        mandatory = false,
                        description = "Decodification",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR14.PARAM_STANDARD_FIELD,
                        mandatory = false,
                        description = "Standard field",
                        type = DocsDopedCopy.Param.Type.String
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR14.PARAM_INDICATOR35,
                        mandatory = false,
                        description = "Indicator 35 that is turned on when sector/element isn't found",
                        type = DocsDopedCopy.Param.Type.Numeric
                ),
                @DocsDopedCopy.Param(
                        name = Bua3AR14.PARAM_INDICATOR36,
                        mandatory = false,
                        description = "Indicator 36 that is always turned off because hasn't been revealed any case at the moment for turning on",
                        type = DocsDopedCopy.Param.Type.Numeric
                )
        }
)
public class Bua3AR14 extends KokosProgram {

    private final static Logger LOGGER = LoggerFactory.getLogger(Bua3AR14.class);
    // When the supplier is set, it is asked for a service on every execute. Otherwise the default
    // implementation is created lazily once and then reused.
    private Supplier<com.telbetix.kokos.copy.johndoe.Bua3AR14> B£AR14Supplier = null;
    private com.telbetix.kokos.copy.johndoe.Bua3AR14 baseB£AR14ServiceImpl = null;

    public final static String PARAM_FUNCTION = "XFUNFU"; // Function to execute
    public final static String PARAM_METHOD = "§RITRS"; // Method to execute
    public final static String PARAM_SECTOR = "§RITST"; // Sector to find
    public final static String PARAM_ELEMENT = "§RITEL"; // Element to find
    public final static String PARAM_TABLE_EXISTS = "XRETCD"; // Table exists flag
    public final static String PARAM_DECODIFICATION = "§RITDS"; // Decodification
    public final static String PARAM_STANDARD_FIELD = "TTLIBE"; // Standard field
    public final static String PARAM_INDICATOR35 = "§RIT35"; // Indicator 35
    public final static String PARAM_INDICATOR36 = "§RIT36"; // Indicator 36

    // Function codes are matched after trimming, exactly and case-sensitively.
    public final static String FUNCTION_CHECK_TABLE = "CTR";
    public final static String FUNCTION_MANAGE_TABLE = "GES";

    // Under GES this is the only method handled; a blank method parameter is replaced by it.
    public final static String FUNCTION_MANAGE_TABLE_METHOD_READ = "C";

    @Override
    public LinkedHashMap<String, Value> execute(
            LinkedHashMap<String, Value> params,
            ExecutionContext context
    ) throws Exception {

        // Every helper lookup uses this program name. The ParamsLogger receives the helper through
        // a supplier instead of a resolved instance.
        String programName = StandardPrograms.WiredTable.programName();

        RpgProgramHelper.ProgramEntry programEntry = getRpgProgramHelper(programName).newProgramEntryByParams(params);

        com.telbetix.kokos.copy.johndoe.Bua3AR14 service = getService(getRpgProgramHelper(programName).getCompilationUnit());

        ParamsLogger paramsLogger = new ParamsLogger(LOGGER, () -> getRpgProgramHelper(programName));

        paramsLogger.logParamsInput(programEntry);

        // Function, sector and element are always trimmed. The method is trimmed only when it is
        // not blank; for example, "   " becomes C and " C " becomes C.
        String function = programEntry.getValue(PARAM_FUNCTION).asString().getValue().trim();
        String method = programEntry.getValue(PARAM_METHOD).asString().getValue().isBlank() ? FUNCTION_MANAGE_TABLE_METHOD_READ : programEntry.getValue(PARAM_METHOD).asString().getValue().trim();
        String sector = programEntry.getValue(PARAM_SECTOR).asString().getValue().trim();
        String element = programEntry.getValue(PARAM_ELEMENT).asString().getValue().trim();

        // If this throws, none of the outputs below are set and the output parameters are not
        // logged.
        Bua3AR14Result result = executeFunction(service, function, method, sector, element);

        // All five outputs are written from the result for both functions, so a CTR call also
        // overwrites decodification and standard field with whatever checkTable returned. The
        // indicators are converted from Java booleans to BooleanValue true or false.
        programEntry.setValue(PARAM_TABLE_EXISTS, new StringValue(result.tableExists(), false));
        programEntry.setValue(PARAM_DECODIFICATION, new StringValue(result.decodification(), false));
        programEntry.setValue(PARAM_STANDARD_FIELD, new StringValue(result.standardField(), false));
        programEntry.setValue(PARAM_INDICATOR35, result.in35() ? BooleanValue.Companion.getTRUE() : BooleanValue.Companion.getFALSE());
        programEntry.setValue(PARAM_INDICATOR36, result.in36() ? BooleanValue.Companion.getTRUE() : BooleanValue.Companion.getFALSE());

        paramsLogger.logParamsOutput(programEntry);

        return programEntry.getParams();
    }

    // Takes precedence over the cached default from the next execute onward; a default built
    // earlier is kept but no longer used.
    public void setSupplier(Supplier<com.telbetix.kokos.copy.johndoe.Bua3AR14> service) {
        this.B£AR14Supplier = service;
    }

    // CTR uses only the sector and ignores method and element; GES passes all three to
    // executeMethod.
    private Bua3AR14Result executeFunction(
            com.telbetix.kokos.copy.johndoe.Bua3AR14 service,
            String function,
            String method,
            String sector,
            String element
    ) {
        Bua3AR14Result result;
        switch (function) {
            case FUNCTION_CHECK_TABLE -> result = service.checkTable(sector);
            case FUNCTION_MANAGE_TABLE -> result = executeMethod(service, method, sector, element);
            default -> throw notImplementedFunction(function);
        }
        return result;
    }

    // Only C is recognised; for example, method L under GES throws through notImplementedMethod.
    private Bua3AR14Result executeMethod(
            com.telbetix.kokos.copy.johndoe.Bua3AR14 service,
            String method,
            String sector,
            String element
    ) {
        switch (method) {
            case FUNCTION_MANAGE_TABLE_METHOD_READ -> {
                return service.manageTableRead(sector, element);
            }
            default -> throw notImplementedMethod(FUNCTION_MANAGE_TABLE, method);

        }
    }

    // The compilation unit is used only when the default is first built. Later calls return that
    // same instance, even if they are given a different unit.
    private com.telbetix.kokos.copy.johndoe.Bua3AR14 getService(CompilationUnit compilationUnit) {
        if (B£AR14Supplier != null) {
            return B£AR14Supplier.get();
        }
        if (baseB£AR14ServiceImpl == null) {
            baseB£AR14ServiceImpl = new Bua3AR14Impl(compilationUnit);
        }
        return baseB£AR14ServiceImpl;
    }

    // Throws the exception itself, so the throw at the call site is never reached; the return type
    // only lets callers write throw in a switch arm.
    private UnsupportedOperationException notImplementedFunction(String function) {
        String message = "Function '%s' is invalid or not implemented".formatted(function);
        throw new UnsupportedOperationException(message);
    }

    // Like notImplementedFunction, it throws before returning; the message names both the method
    // and the function it was requested for.
    private UnsupportedOperationException notImplementedMethod(String function, String method) {
        String message = "Method '%s' is invalid or not implemented for function '%s'"
                .formatted(method, function);
        throw new UnsupportedOperationException(message);
    }

}
