package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The GraphQL service of the dispatcher tests: EXE.QRY answers raw GraphQL JSON as a GraphQL
 * engine would, its list echo holding the query it got, decoded; CRT.SCH answers that the schema is
 * created.
 */
public class WSREST_04 extends DISP_TEST_SVC {

    @ServiceMethod("EXE.QRY")
    public void query(Fun fun, ExecutionContext context) throws Exception {
        // INPUT is the query in Base64, decoded with the platform charset.
        String query = new String(Base64.getDecoder().decode(fun.getINPUT()));
        // Writes raw bytes straight to out, shaped {"data":{"echo":[{"query":...}]}}, rather than
        // columns and rows, and flushes so the answer leaves at once.
        out.write(ObjectMapperWrapper.getWriter().writeValueAsBytes(Map.of("data", Map.of("echo", List.of(Map.of("query", query))))));
        out.flush();
    }

    @ServiceMethod("CRT.SCH")
    public void schema(Fun fun, ExecutionContext context) throws Exception {
        node("SCHEMA", "created");
    }
}
