package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;

import java.util.List;
import java.util.Map;

/**
 * The flux definitions service the SDK asks when no SCP_A11 script holds a flux, for the tests:
 * FLU.ESE answers the flux LEGACY, a greeting and then a FUN whose function does not exist, to be
 * stopped at the first error.
 */
public class LOA11_SEY extends KokosService {

    @ServiceMethod("FLU.ESE")
    public void flux(Fun fun, ExecutionContext context) throws Exception {
        TelbetixSetup setup = new TelbetixSetup();
        // StopOnErr Yes makes the flux end at the first failing step.
        setup.setOptions(Map.of("FLU", List.of(Map.of("StopOnErr", "Yes"))));
        writeSetup(setup);
        // The first step answers; the second names a function that does not exist, so the flux
        // stops there.
        for (String step : List.of("F(EXB;SDK_TEST_SVC;GREET) 1(;;C)", "F(EXB;SDK_TEST_SVC;NO.FUN)")) {
            TelbetixDataNode node = new TelbetixDataNode();
            node.setFun(step);
            writeDataNode(node, false);
        }
    }
}
