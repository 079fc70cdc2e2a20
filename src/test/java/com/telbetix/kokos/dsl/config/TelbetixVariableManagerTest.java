package com.telbetix.kokos.dsl.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.variable.ITelbetixVariableCallback;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TelbetixVariableManagerTest {

    @Test
    void resolvesFunCacheAndEntityVariablesThroughTheConfiguredCallback() throws Exception {
        KokosScpConfiguration.getInstance().setVariableCallback(new ITelbetixVariableCallback() {
            @Override
            public String resolveFromCache(ExecutionContext context, String name) {
                return "NONE".equals(name) ? null : "cached-" + name;
            }

            @Override
            public Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter, String code, String oav) {
                return Map.of("&OA." + oav, code + " Ltd");
            }
        });
        ExecutionContext context = new ExecutionContext();
        context.getUser().setUsername("JOHN");
        TelbetixVariableManager manager = new TelbetixVariableManager(Fun.fromString("F(EXB;S;M) 1(CN;;ACME)"), context);

        assertEquals("ACME by JOHN, cached-LANG", manager.resolve("&OG.K1 by &AM.UT, &G00.LANG"));
        // a cache variable the callback does not know is resolved as empty
        assertEquals("cached-LANG, ", manager.resolve("&G00.LANG, &G00.NONE"));
        // an OAV variable needs the entity set first
        assertThrows(Exception.class, () -> manager.resolve("&OA.NAME"));
        manager.setupEntity("CN", "", "ACME");
        assertEquals("ACME Ltd", manager.resolve("&OA.NAME"));
        // a formula token of a line is solved by the formula FUN (the test's D5_277_02)
        assertEquals("NAME(RAGSOC;COLOR of CLI002)", new TelbetixFormulaManager(manager.getFun(), context).resolveFormulae("NAME(CN.CLI002.RAGSOC;COLOR)", context));
        // a formula token without a formula part is left unsolved, and the others of the line are solved
        assertEquals("NAME(RAGSOC;COLOR of CLI002) CODE()", new TelbetixFormulaManager(manager.getFun(), context).resolveFormulae("NAME(CN.CLI002.RAGSOC;COLOR) CODE(CN.CLI002;COLOR)", context));
    }
}
