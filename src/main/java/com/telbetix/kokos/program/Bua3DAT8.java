/*
 * Bridges a date-handling program call to a DA8 service. It reads the input date in alphanumeric
 * and numeric form, the input and output formats, the separator, three action codes with their
 * parameters and one quantity. It sets the service up with the date and formats, then runs the
 * three actions in order. Afterwards it copies every field of the service's output record back
 * into the program entry and returns the entry's parameters. A TurnOnIndicatorException from setup
 * or from any action is only logged, so the output is still written from whatever state the
 * service reached.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.copy.da8.DA8;
import com.telbetix.kokos.copy.da8.DA8Impl;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.util.exceptions.TurnOnIndicatorException;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsDopedCopy(
        copy = "DA8",
        changed = true,
        description = "Performs date transformation and calculation operations based on input parameters. " +
                "Supports various date formats, codes for shifting or retrieving date information, " +
                "and outputs transformed dates and related information.",
        params = {
                @DocsDopedCopy.Param(name = "£DA8IA", mandatory = false, description = "Input: Alphanumeric date value.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8IN", mandatory = false, description = "Input: Numeric date value.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8CD", mandatory = false, description = "Input: Date code.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8IF", mandatory = false, description = "Input: Date format for input value.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8OF", mandatory = false, description = "Input: Date format for output value.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8SP", mandatory = false, description = "Input: Separator for output date.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8A1", mandatory = false, description = "Input: First code for date operation (e.g., shift, info).", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8A2", mandatory = false, description = "Input: Second code for date operation.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8A3", mandatory = false, description = "Input: Third code for date operation.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8O1", mandatory = false, description = "Input: First parameter for code operation.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8O2", mandatory = false, description = "Input: Second parameter for code operation.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8O3", mandatory = false, description = "Input: Third parameter for code operation.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8QY", mandatory = false, description = "Input: Quantity for code operation.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8OA", mandatory = false, description = "Output: Transformed alphanumeric date.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8ON", mandatory = false, description = "Output: Transformed numeric date.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8GA", mandatory = false, description = "Output: Day of year.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8GM", mandatory = false, description = "Output: Day of month.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8GS", mandatory = false, description = "Output: Number of day in week.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8DG", mandatory = false, description = "Output: Description of day in week.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8MA", mandatory = false, description = "Output: Month.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8DM", mandatory = false, description = "Output: Description of month.", type = DocsDopedCopy.Param.Type.String),
                @DocsDopedCopy.Param(name = "£DA8SA", mandatory = false, description = "Output: Week.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8AP", mandatory = false, description = "Output: Year of week.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8AN", mandatory = false, description = "Output: Year.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8NG", mandatory = false, description = "Output: Progressive from 1904.", type = DocsDopedCopy.Param.Type.Numeric),
                @DocsDopedCopy.Param(name = "£DA8RC", mandatory = false, description = "Output: Return code.", type = DocsDopedCopy.Param.Type.String)
        }
)
public class Bua3DAT8 extends KokosProgram {
    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3DAT8.class);
    // Keys of the program entry: the inputs are read under these names and the outputs are written
    // back under them.
    public static final String PARAM_DATE_ALPHANUMERIC = "£DA8IA";
    public static final String PARAM_DATE_NUMERIC = "£DA8IN";
    public static final String PARAM_DATE_CODE = "£DA8CD";
    public static final String PARAM_FORMAT_DATE_INPUT = "£DA8IF";
    public static final String PARAM_FORMAT_DATE_OUTPUT = "£DA8OF";
    public static final String PARAM_SEPARATOR_DATE_OUTPUT = "£DA8SP";
    public static final String PARAM_CODE_1 = "£DA8A1";
    public static final String PARAM_CODE_2 = "£DA8A2";
    public static final String PARAM_CODE_3 = "£DA8A3";
    public static final String PARAM_CODE_PARAM_1 = "£DA8O1";
    public static final String PARAM_CODE_PARAM_2 = "£DA8O2";
    public static final String PARAM_CODE_PARAM_3 = "£DA8O3";
    public static final String PARAM_CODE_QUANTITY = "£DA8QY";
    public static final String PARAM_DATE_TRANSFORMED_ALPHANUMERIC = "£DA8OA";
    public static final String PARAM_DATE_TRANSFORMED_NUMERIC = "£DA8ON";
    public static final String PARAM_DAY_OF_YEAR = "£DA8GA";
    public static final String PARAM_DAY_OF_MONTH = "£DA8GM";
    public static final String PARAM_NUMBER_DAY_OF_WEEK = "£DA8GS";
    public static final String PARAM_DESCRIPTION_DAY_OF_WEEK = "£DA8DG";
    public static final String PARAM_MONTH = "£DA8MA";
    public static final String PARAM_DESCRIPTION_MONTH = "£DA8DM";
    public static final String PARAM_WEEK = "£DA8SA";
    public static final String PARAM_YEAR_OF_WEEK = "£DA8AP";
    public static final String PARAM_YEAR = "£DA8AN";
    public static final String PARAM_PROGRESSIVE_FROM_1904 = "£DA8NG";
    public static final String PARAM_RETURN_CODE = "£DA8RC";
    public static final String TYPE_DATE_DMYY = "*DMYY";
    public static final String TYPE_DATE_YYMD = "*YYMD";
    // execute does not compare codes against these values itself; it forwards each code unchanged
    // to the service.
    public static final String CODE_SHIFT_DAY = "SG";
    public static final String CODE_SHIFT_MONTH = "SM";
    public static final String CODE_INFORMATION = "R";
    // Null until setDA8Supplier is called; when set, getService takes each execution's DA8 from
    // it.
    private Supplier<DA8> da8Supplier = null;


    public void setDA8Supplier(Supplier<DA8> supplier) {
        this.da8Supplier = supplier;
    }

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context)
            throws Exception {
        // The entry is built from the caller's map using the DatetimeManagement definition. All
        // reads and writes below go through it, and its params are what execute returns.
        var rpgProgramHelper = getRpgProgramHelper(StandardPrograms.DatetimeManagement.programName());
        var programEntry = rpgProgramHelper.newProgramEntryByParams(params);

        // String inputs are trimmed, so padded fixed-length values reach the service without
        // surrounding blanks, and an all-blank field becomes an empty string.
        String formatDateInput = programEntry.getValue(PARAM_FORMAT_DATE_INPUT).asString().getValue().trim();
        String formatDateOutput = programEntry.getValue(PARAM_FORMAT_DATE_OUTPUT).asString().getValue().trim();
        String separatorDateOutput = programEntry.getValue(PARAM_SEPARATOR_DATE_OUTPUT).asString().getValue().trim();
        DA8 service = getService();

        String alphanumericDateInput = programEntry.getValue(PARAM_DATE_ALPHANUMERIC).asString().getValue().trim();
        // The numeric date is read through its string form and converted with asInt, while the
        // quantity below is read directly as an integer.
        long numericDateInput = programEntry.getValue(PARAM_DATE_NUMERIC).asString().asInt().getValue();
        long quantity = programEntry.getValue(PARAM_CODE_QUANTITY).asInt().getValue();
        // Codes and their parameters are kept in index-aligned arrays, so codes[i] is always
        // performed together with codeParams[i], for example A2 with O2.
        String[] codes = new String[3];
        codes[0] = programEntry.getValue(PARAM_CODE_1).asString().getValue().trim();
        codes[1] = programEntry.getValue(PARAM_CODE_2).asString().getValue().trim();
        codes[2] = programEntry.getValue(PARAM_CODE_3).asString().getValue().trim();
        String[] codeParams = new String[3];
        codeParams[0] = programEntry.getValue(PARAM_CODE_PARAM_1).asString().getValue().trim();
        codeParams[1] = programEntry.getValue(PARAM_CODE_PARAM_2).asString().getValue().trim();
        codeParams[2] = programEntry.getValue(PARAM_CODE_PARAM_3).asString().getValue().trim();

        // setupDate is called once, before any action, with both date forms and the formatting
        // options.
        try {
            service.setupDate(formatDateInput, formatDateOutput, separatorDateOutput, alphanumericDateInput, numericDateInput);
            // The actions run strictly in the order A1, A2, A3, and all three share the same
            // quantity. Blank codes are still passed on as empty strings. If A2 throws, A3 is
            // skipped and the output reflects the state after A1.
            for (int i = 0; i < 3; i++) {
                service.performAction(codes[i], codeParams[i], quantity);
            }
        } catch (TurnOnIndicatorException e) {
            LOGGER.warn(e.getMessage());
        }

        // The output is read after the try block, so the outputs are written back whether the
        // calls completed or were cut short by the caught exception.
        var output = service.getOutput();
        // All thirteen output parameters are overwritten unconditionally from the output record.
        // Text results become StringValues (the numeric date included), and counts become
        // IntValues.
        programEntry.setValue(PARAM_DATE_TRANSFORMED_ALPHANUMERIC, new StringValue(output.dateTransformedAlphanumeric(), false));
        programEntry.setValue(PARAM_DATE_TRANSFORMED_NUMERIC, new StringValue(output.dateTransformedNumeric(), false));
        programEntry.setValue(PARAM_DAY_OF_YEAR, new IntValue(output.dayOfYear()));
        programEntry.setValue(PARAM_DAY_OF_MONTH, new IntValue(output.dayOfMonth()));
        programEntry.setValue(PARAM_NUMBER_DAY_OF_WEEK, new IntValue(output.numberDayOfWeek()));
        programEntry.setValue(PARAM_DESCRIPTION_DAY_OF_WEEK, new StringValue(output.descriptionDayOfWeek(), false));
        programEntry.setValue(PARAM_MONTH, new IntValue(output.month()));
        programEntry.setValue(PARAM_DESCRIPTION_MONTH, new StringValue(output.descriptionMonth(), false));
        programEntry.setValue(PARAM_WEEK, new IntValue(output.week()));
        programEntry.setValue(PARAM_YEAR_OF_WEEK, new IntValue(output.yearOfWeek()));
        programEntry.setValue(PARAM_YEAR, new IntValue(output.year()));
        programEntry.setValue(PARAM_PROGRESSIVE_FROM_1904, new IntValue(output.progressiveFrom1904()));
        programEntry.setValue(PARAM_RETURN_CODE, new StringValue(output.returnCode(), false));

        // The returned map is the entry's parameter set, holding the unchanged inputs together
        // with the outputs just written.
        return programEntry.getParams();
    }

    // Without a supplier, a new DA8Impl is created for each execution, so no service instance is
    // reused between calls. With one, the supplier is asked each time.
    private DA8 getService() {
        return this.da8Supplier == null ? new DA8Impl() : this.da8Supplier.get();
    }
}
