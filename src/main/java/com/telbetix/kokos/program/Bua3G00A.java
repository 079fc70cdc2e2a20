/*
 * Handles a call defined by FunctionLDA. It reads the FU and ME parameters and the TE field of the
 * DA data structure, then asks a G00 service for a value computed from these three. That value is
 * stored in the RE field of the same DA structure. Parameters are logged before and after the
 * work, and the entry's parameters are returned. The service comes from an injected supplier, or
 * from a G00Impl created on first use and then reused.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.copy.g00.G00;
import com.telbetix.kokos.copy.g00.G00Impl;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.util.ParamsLogger;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsDopedCopy(
        copy = "G00",
        changed = true
)
public class Bua3G00A extends KokosProgram {
    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3G00A.class);
    /**
     * Null until setSupplier is called; while null, getService uses the cached baseG00ServiceImpl.
     */
    private Supplier<G00> G00Supplier = null;
    private G00 baseG00ServiceImpl = null;
    /**
     * Keys into the program entry. TE and RE name fields inside the DA parameter, not top-level
     * parameters.
     */
    public static final String PARAM_FU = "£G00FU";
    public static final String PARAM_ME = "£G00ME";
    public static final String PARAM_DA = "£G00DA";
    public static final String PARAM_DA_FIELD_TE = "£G00TE";
    public static final String PARAM_DA_FIELD_RE = "£G00RE";

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context)
            throws Exception {
        String programName = StandardPrograms.FunctionLDA.programName();
        RpgProgramHelper.ProgramEntry programEntry = getRpgProgramHelper(programName).newProgramEntryByParams(params);
        G00 service = getService();
        ParamsLogger paramsLogger = new ParamsLogger(LOGGER, () -> getRpgProgramHelper(programName));
        paramsLogger.logParamsInput(programEntry);

        // Each value is cast to StringValue, so a parameter held as another Value type fails with
        // ClassCastException before the service runs. The trim keeps padding away from the
        // service.
        String valueFu = ((StringValue) programEntry.getValue(PARAM_FU)).getValue().trim();
        String valueMe = ((StringValue) programEntry.getValue(PARAM_ME)).getValue().trim();
        String valueTe = ((StringValue) programEntry.getFieldValue(PARAM_DA, PARAM_DA_FIELD_TE)).getValue().trim();

        // RE inside DA is the only value written back; FU, ME and the TE field keep their input
        // values in the returned parameters.
        programEntry.setFieldValue(PARAM_DA, PARAM_DA_FIELD_RE, new StringValue(service.getMockedDaRe(valueFu, valueMe, valueTe), false));

        paramsLogger.logParamsOutput(programEntry);
        return programEntry.getParams();
    }

    public void setSupplier(Supplier<G00> service) {
        this.G00Supplier = service;
    }

    /**
     * A set supplier is asked on every call. Without one, the same G00Impl instance serves all
     * later executions of this program object.
     */
    private G00 getService() {
        if (G00Supplier != null) {
            return G00Supplier.get();
        }
        if (baseG00ServiceImpl == null) {
            baseG00ServiceImpl = new G00Impl(LOGGER);
        }
        return baseG00ServiceImpl;
    }
}
