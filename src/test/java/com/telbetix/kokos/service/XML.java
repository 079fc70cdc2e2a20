package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in, in the tests, for the platform service that answers F(HTM;XML;) INPUT(&lt;fun&gt;) with the XML the FUN
 * gives: the print scripts of src/test/resources/g53, named by object 1 of the FUN in INPUT.
 */
public class XML extends KokosService {

    @ServiceMethod("")
    public void xml(Fun fun, ExecutionContext context) throws Exception {
        String name = Fun.fromString(fun.getINPUT()).getObj1().getK();
        try (InputStream in = XML.class.getResourceAsStream("/g53/" + name + ".xml")) {
            writeRawData(in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "");
        }
    }
}
