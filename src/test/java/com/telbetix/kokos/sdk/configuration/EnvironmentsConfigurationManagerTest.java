package com.telbetix.kokos.sdk.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.sdk.model.Environment;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * environments.yaml under ~/etc/kokos: written with its defaults when absent, read into the
 * environments, always with the develop "sandbox" environment of the user's workspace.
 */
class EnvironmentsConfigurationManagerTest {

    private static final Path HOME = home();

    private static Path home() {
        try {
            return MicroExecutorTestSupport.newHome();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void writesTheDefaultsAndAddsTheSandbox() throws Exception {
        Files.deleteIfExists(HOME.resolve("etc/kokos/environments.yaml"));
        Map<String, Environment> environments = EnvironmentsConfigurationManager.load();
        assertTrue(Files.exists(HOME.resolve("etc/kokos/environments.yaml")));
        assertEquals(Set.of("standard", "standard-test", "standard-user", "sandbox"), environments.keySet());
        Environment sandbox = environments.get("sandbox");
        assertTrue(sandbox.getDevelop());
        assertEquals(HOME.resolve("users-workspace/${RUNTIME.USER}/libs/sandbox"), sandbox.getLibraries().get("sandbox").getPath());
        assertEquals(HOME.resolve("etc/kokos/libs/kokos-dsl-master"), sandbox.getLibraries().get("kokos-dsl-master").getPath());
    }

    @Test
    void expandsFolderLibrariesReadsAuthenticationAndKeepsItsOwnSandbox() throws Exception {
        Path libs = Files.createDirectories(HOME.resolve("team-libs"));
        Files.createDirectories(libs.resolve("one"));
        Files.createDirectories(libs.resolve("two"));
        Files.writeString(HOME.resolve("etc/kokos/environments.yaml"), """
                libs:
                  kokos-dsl-master: {path: %s/master}
                  team: {path: %s/*}
                environments:
                  prod:
                    libs: [team]
                    authentication: {public: true, username: ADMIN, customAuthentication: {enabled: true, serviceName: AUTH_SVC}}
                  sandbox:
                    libs: [team]
                """.formatted(HOME, libs));
        Map<String, Environment> environments = EnvironmentsConfigurationManager.load();
        Environment prod = environments.get("prod");
        assertEquals(Set.of("team/one", "team/two", "kokos-dsl-master"), prod.getLibraries().keySet());
        assertTrue(prod.getAuthentication().isPublic());
        assertEquals("ADMIN", prod.getAuthentication().getUser());
        assertEquals("AUTH_SVC", prod.getAuthentication().getCustomAuthentication().getServiceName());
        assertEquals(Set.of("sandbox", "kokos-dsl-master"), environments.get("sandbox").getLibraries().keySet());
    }
}
