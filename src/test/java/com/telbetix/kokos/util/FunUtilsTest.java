/*
 * Checks how FunUtils parses a function string, including moving an over-long object code into
 * INPUT and recognising PING. It also checks how EnvironmentVariableManager fills ${...}
 * placeholders from system properties and from the runtime user.
 */
package com.telbetix.kokos.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.KokosUser;

import org.junit.jupiter.api.Test;

class FunUtilsTest {

    @Test
    void movesLongObjectCodesIntoTheInput() {
        // Object 1 keeps "ACME", but object 2's 27-character code is swapped for the placeholder
        // "[K2]". The code itself is appended to INPUT as K2(...), after the existing A(1).
        Fun fun = FunUtils.fromString("F(EXB;SVC;GET) 1(CN;COL;ACME) 2(AR;;ARTICLE-CODE-LONGER-THAN-15) INPUT(A(1))");
        assertEquals("SVC", fun.getService());
        assertEquals("ACME", fun.getObj1().getK());
        assertEquals("[K2]", fun.getObj2().getK());
        assertEquals("A(1) K2(ARTICLE-CODE-LONGER-THAN-15)", fun.getINPUT());
        // A bare "PING" string, with no F(...) part, still parses to a Fun that isPing accepts.
        assertTrue(FunUtils.isPing(FunUtils.fromString("PING")));
    }

    @Test
    void resolvesHomeSeparatorAndRuntimeUser() {
        assertEquals(System.getProperty("user.home") + System.getProperty("file.separator") + "libs",
                EnvironmentVariableManager.resolveVariables("${HOME}${FILE_SEPARATOR}libs"));
        KokosUser user = new KokosUser();
        user.setUsername("JOHN");
        assertEquals("/ws/JOHN/lib", EnvironmentVariableManager.resolveRuntimeVariables("/ws/${RUNTIME.USER}/lib", user));
        // With no user, ${RUNTIME.USER} is left in place rather than blanked or rejected.
        assertEquals("/ws/${RUNTIME.USER}/lib", EnvironmentVariableManager.resolveRuntimeVariables("/ws/${RUNTIME.USER}/lib", null));
    }

    @Test
    void keepsAVariableThatTheEnvironmentLacks() {
        // A variable the environment lacks is kept verbatim, so the caller can still see which
        // name was unresolved.
        assertEquals("${KOKOS_NOT_SET_IN_ENV}/libs", EnvironmentVariableManager.resolveVariables("${KOKOS_NOT_SET_IN_ENV}/libs"));
    }
}
