/*
 * Runs a flow for the FLU.ESE method. The flow configuration is loaded either from a legacy script
 * taken from the Fun's INPUT or from YAML named by the K of obj1. The flow is executed through
 * FlowUtils, and each resulting message is written back to the caller in order.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Flow;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.FlowUtils;

import java.util.List;

public class KS_194_05 extends KokosService {

    @ServiceMethod("FLU.ESE")
    public void executeFlow(Fun fun, ExecutionContext context) throws Exception {
        Flow flow;
        // A non-empty INPUT takes precedence, so obj1 is ignored whenever INPUT is present.
        if (fun.getINPUT() != null && !fun.getINPUT().isEmpty()) {
            flow = FlowUtils.loadFlowConfigurationFromLegacyScript(Fun.fromString(fun.getINPUT()), context);
        } else if (fun.getObj1() != null && fun.getObj1().getK() != null && !fun.getObj1().getK().isEmpty()) {
            flow = FlowUtils.loadFlowConfigurationFromYaml(fun.getObj1().getK(), fun, context);
        } else {
            // The call fails when neither INPUT nor obj1's K is given.
            throw new Exception("No flow specified");
        }
        List<TelbetixMessage> result = FlowUtils.executeFlow(flow, context, 0);
        result.forEach(msg -> {
            try {
                writeMessage(msg);
            } catch (Exception e) {
                // The checked exception is wrapped so it can leave the lambda, and any messages
                // after the failing one are not written.
                throw new RuntimeException(e);
            }
        });
    }
}
