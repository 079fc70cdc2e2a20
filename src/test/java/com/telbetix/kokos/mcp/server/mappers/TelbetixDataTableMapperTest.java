/*
 * Maps a one-row table with a stub IDataProvider that records each FUN it gets and answers with a
 * single decoded object. The stub throws on GraphQL, so the mapper has to make do with FUN calls.
 */
package com.telbetix.kokos.mcp.server.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.sdk.model.McpTool;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A FUN tool's table answer: object codes are shown by the descriptions that one DEC.MUL call
 * returns, and cells without a description keep their value.
 */
class TelbetixDataTableMapperTest {

    @Test
    void objectCodesAreShownByTheirDecodedDescriptions() {
        // Collects every FUN string, so the test can assert that exactly one call was made.
        List<String> funs = new ArrayList<>();
        IDataProvider provider = new IDataProvider() {
            @Override
            public String executeFun(String fun) {
                funs.add(fun);
                // Only CN 001 comes back with a description (DEC "Acme Spa"), so the AR cell has
                // none and keeps its own value "A7".
                return """
                        {"rows": [{"cells": {"ESI": {"obj": {"k": "1"}}, "COD": {"obj": {"t": "CN", "p": "", "k": "001"}},
                                             "DEC": {"obj": {"k": "Acme Spa"}}}}]}""";
            }

            @Override
            public String callGraphQLEndpoint(String query) {
                throw new UnsupportedOperationException();
            }
        };
        String table = """
                {"columns": [{"name": "CLI", "title": "Cliente"}, {"name": "ART", "title": "Articolo"}, {"name": "QTA", "title": "Qta"}],
                 "rows": [{"cells": {"CLI": {"value": "001", "obj": {"t": "CN", "p": "", "k": "001"}},
                                     "ART": {"value": "A7", "obj": {"t": "AR", "p": "", "k": "A7"}},
                                     "QTA": {"value": "3", "obj": {"t": "NR", "p": "", "k": "3"}}}}]}""";

        List<McpSchema.Content> contents = new TelbetixDataTableMapper().map(table, new McpTool(), provider);

        // CN and AR are asked for together in one DEC.MUL call, while the NR quantity cell is left
        // out of the request.
        assertEquals(List.of("F(EXB;KS_202_02A;DEC.MUL) INPUT([OBJECTS(T(CN) P() K(001);T(AR) P() K(A7))])"), funs);
        // The output keys are the column titles, not the names: CLI becomes "Cliente" and is shown
        // as "Acme Spa".
        assertEquals("{\"Cliente\":\"Acme Spa\",\"Articolo\":\"A7\",\"Qta\":\"3\"}", ((McpSchema.TextContent) contents.get(0)).text());
    }
}
