package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

import java.util.Base64;

/**
 * The GraphQL service of the dispatcher tests: EXE.QRY answers the query it got, decoded;
 * CRT.SCH answers that the schema is created.
 */
public class WSREST_04 extends DISP_TEST_SVC {

    @ServiceMethod("EXE.QRY")
    public void query(Fun fun, ExecutionContext context) throws Exception {
        node("QUERY", new String(Base64.getDecoder().decode(fun.getINPUT())));
    }

    @ServiceMethod("CRT.SCH")
    public void schema(Fun fun, ExecutionContext context) throws Exception {
        node("SCHEMA", "created");
    }
}
