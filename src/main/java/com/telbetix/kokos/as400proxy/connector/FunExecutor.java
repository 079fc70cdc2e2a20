package com.telbetix.kokos.as400proxy.connector;

import com.telbetix.kokos.as400proxy.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Map;

/**
 * Runs a FUN on the host session named in the user's properties (AS400_SESSION_ID, AS400_CCSID,
 * AS400_DATAQ_TIMEOUT) and returns the host's XML.
 */
public class FunExecutor {

    /**
     * AS400_CCSID and AS400_DATAQ_TIMEOUT must be set and numeric; otherwise Integer.valueOf
     * throws. The FUN goes to the host as its toString text.
     */
    public String executeFun(Fun fun, ExecutionContext context) {
        Map<String, String> properties = context.getUser().getProperties();
        return ConfigurationManager.getInstance().getConnectionManager()
                .execFun(properties.get("AS400_SESSION_ID"), Integer.valueOf(properties.get("AS400_CCSID")), fun.toString(),
                        Integer.valueOf(properties.get("AS400_DATAQ_TIMEOUT")))
                .getResponse();
    }
}
