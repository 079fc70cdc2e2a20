package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.k11.K11Client;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11TableResponse;

import java.util.Map;

/**
 * The K11 client a test LOA38 script names: it answers the payload with the script's X setting,
 * the configuration id and the variable V.
 */
public class EchoK11Client extends K11Client {

    @Override
    public K11TableResponse invoke(K11Config k11Config, String idConfig, Map<String, String> variables, String payload) {
        K11TableResponse response = new K11TableResponse();
        // The answer joins the payload, the X setting, the configuration id and V. For example,
        // "ping" with setting, C1 and v1 gives "ping via setting for C1 v1".
        response.setTableRows(K11TableResponse.OK_STATUS, null, "200",
                payload + " via " + k11Config.getSez().getSezConfig().get("X") + " for " + idConfig + " " + variables.get("V"),
                null, null, null);
        return response;
    }
}
