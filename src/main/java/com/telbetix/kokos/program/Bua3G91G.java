/*
 * Accepts a call for the G91G copy: wraps its parameters in a program entry laid out by the helper
 * for StandardPrograms.VariableManagementBase, makes sure a G91 service is available, and logs the
 * parameters as input and then as output before returning them; no parameter value is set and no
 * service method is called.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.copy.g91.G91;
import com.telbetix.kokos.copy.g91.G91Impl;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.util.ParamsLogger;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsDopedCopy(
        copy = "G91G",
        changed = true
)

public class Bua3G91G extends KokosProgram {
    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3G91G.class);

    private Supplier<G91> g91Supplier = null;
    private G91 baseG91ServiceImpl = null;

    public Bua3G91G() {
    }

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        String programName = StandardPrograms.VariableManagementBase.programName();
        RpgProgramHelper.ProgramEntry programEntry = getRpgProgramHelper(programName).newProgramEntryByParams(params);
        this.getService();
        // The logger receives a supplier for the helper rather than the helper itself, so the
        // lookup runs only when the logger asks for it.
        ParamsLogger paramsLogger = new ParamsLogger(LOGGER, () -> getRpgProgramHelper(programName));
        paramsLogger.logParamsInput(programEntry);
        paramsLogger.logParamsOutput(programEntry);
        return programEntry.getParams();

    }

    public void setSupplier(Supplier<G91> service) {
        this.g91Supplier = service;
    }

    /**
     * Returns the supplier's instance if one is set, otherwise a lazily created G91Impl built with
     * this class's logger and cached for later calls.
     */
    private G91 getService() {
        if (this.g91Supplier != null) {
            return this.g91Supplier.get();
        } else {
            if (this.baseG91ServiceImpl == null) {
                this.baseG91ServiceImpl = new G91Impl(LOGGER);
            }
            return this.baseG91ServiceImpl;
        }
    }
}
