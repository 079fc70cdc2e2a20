/*
 * Runs a program call under the StakerWorkProgram definition and delegates the work to a CRI
 * service. It builds a program entry from the caller's parameters, logs them, calls cri0Stub, logs
 * them again and returns the entry's parameters. The service receives nothing from the entry.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.copy.cri.CRI;
import com.telbetix.kokos.copy.cri.CRIImpl;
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
        copy = "CRI",
        changed = true
)
public class Bua3CRI0 extends KokosProgram {
    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3CRI0.class);
    /**
     * Optional source of the service, set through setSupplier; while null, getService falls back
     * to its own cached implementation.
     */
    private Supplier<CRI> CRISupplier = null;
    private CRI baseCRIServiceImpl = null;

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context)
            throws Exception {
        String programName = StandardPrograms.StakerWorkProgram.programName();
        RpgProgramHelper.ProgramEntry programEntry = getRpgProgramHelper(programName).newProgramEntryByParams(params);
        CRI service = getService();
        // The helper is handed over as a lambda, so ParamsLogger resolves it by the same program
        // name itself.
        ParamsLogger paramsLogger = new ParamsLogger(LOGGER, () -> getRpgProgramHelper(programName));
        paramsLogger.logParamsInput(programEntry);

        service.cri0Stub();

        paramsLogger.logParamsOutput(programEntry);
        return programEntry.getParams();
    }

    public void setSupplier(Supplier<CRI> service) {
        this.CRISupplier = service;
    }

    /**
     * A set supplier wins and is asked on every call; only without one is a single CRIImpl created
     * on first use and reused afterwards.
     */
    private CRI getService() {
        if (CRISupplier != null) {
            return CRISupplier.get();
        }
        if (baseCRIServiceImpl == null) {
            baseCRIServiceImpl = new CRIImpl(LOGGER);
        }
        return baseCRIServiceImpl;
    }
}
