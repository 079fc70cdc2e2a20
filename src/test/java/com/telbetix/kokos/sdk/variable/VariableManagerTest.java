package com.telbetix.kokos.sdk.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telbetix.kokos.sdk.model.KokosUser;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * ${VAR} and ${VAR:=default} from the environment, as the registry, library and data source files
 * are read; runtime variables (RUNTIME.USER) before the environment.
 */
class VariableManagerTest {

    /**
     * PATH is used as a variable that is surely set, and KOKOS_NOT_SET as one that is not.
     */
    private static final String PATH = System.getenv("PATH");

    @Test
    void variablesComeFromTheEnvironmentWithTheirDefaultsAndUnknownOnesStay() {
        assertEquals(PATH + "/lib", VariableManager.resolve("${PATH}/lib"));
        // A default applies only when the variable is unset, so PATH ignores its default x.
        assertEquals(PATH + " fallback", VariableManager.resolve("${PATH:=x} ${KOKOS_NOT_SET:=fallback}"));
        // An unknown variable without a default stays as written.
        assertEquals("${KOKOS_NOT_SET}/lib", VariableManager.resolve("${KOKOS_NOT_SET}/lib"));
    }

    @Test
    void runtimeVariablesComeBeforeTheEnvironment() {
        KokosUser user = new KokosUser();
        user.setUsername("JOHN");
        assertEquals("/ws/JOHN/lib", VariableManager.resolveRuntimeVariables("/ws/${RUNTIME.USER}/lib", user));
        // A value from the map wins over the environment's PATH.
        assertEquals("mine", VariableManager.resolve("${PATH}", Map.of("PATH", "mine")));
    }
}
