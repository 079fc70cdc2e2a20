/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's KS_202_01D, which LOA37_250A and MU_250_05C write their record with: IMP.DAT
 * writes the record of object 1 (type and code) with the fields of its INPUT; here it is written to the log.
 */
public class KS_202_01D extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_202_01D.class);

    @ServiceMethod("IMP.DAT")
    public void importData(Fun fun, ExecutionContext context) {
        LOGGER.info("Record {} {} written: {}", fun.getObj1().getT(), fun.getObj1().getK(), fun.getINPUT());
    }
}
