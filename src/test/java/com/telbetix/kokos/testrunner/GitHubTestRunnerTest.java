/*
 * Runs GitHubTestRunner's main in a child JVM against a local GitHubActions server started on a
 * free port. Each test points GITHUB_API_BASE at that server and checks the merged console output
 * and the exit code. run builds the child's command and environment. runAgainst wraps run with the
 * server's start and stop, so each outcome comes from a server answering with one conclusion.
 */
package com.telbetix.kokos.testrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.GitHubActions;

/**
 * GitHubTestRunner's main, in a JVM of its own, against the GitHub Actions stand-in: it dispatches
 * the workflow on the branch, finds the run, polls it and exits 0 when the tests passed, 1 otherwise.
 */
class GitHubTestRunnerTest {

    private record Outcome(int exitCode, String output) {
    }

    private static Outcome run(Map<String, String> environment, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), GitHubTestRunner.class.getName()));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so one text holds every message the assertions look for.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Without this, a GITHUB_TOKEN set in the test's own environment would reach the child,
        // and the no-token test could not see the variable missing.
        builder.environment().remove("GITHUB_TOKEN");
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Output is read to its end before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Outcome(process.waitFor(), output);
    }

    private static Outcome runAgainst(String conclusion) throws Exception {
        int port = MicroExecutorTestSupport.freePort();
        // The server answers every run with the given conclusion.
        GitHubActions actions = new GitHubActions(port, 1000, conclusion);
        try {
            // feature-x is the branch named in the output; the API base ends in the repository
            // path the server is reached on.
            return run(Map.of("GITHUB_TOKEN", "t0ken", "GITHUB_API_BASE", "http://127.0.0.1:" + port + "/repos/example-org/example-repo"),
                    "feature-x", "MainTest", "true");
        } finally {
            // Stopped in finally, so the port is freed even when the run throws.
            actions.stop();
        }
    }

    @Test
    void triggersTheWorkflowAndWaitsForItsConclusion() throws Exception {
        Outcome passed = runAgainst("success");
        assertEquals(0, passed.exitCode(), passed.output());
        assertTrue(passed.output().contains("Triggering tests on branch: feature-x"));
        // A success conclusion gives exit 0 and the PASSED line.
        assertTrue(passed.output().contains("Tests PASSED"));

        Outcome failed = runAgainst("failure");
        assertEquals(1, failed.exitCode(), failed.output());
        // Any failure conclusion gives exit 1.
        assertTrue(failed.output().contains("Tests FAILED"));
    }

    @Test
    void withoutTokenNothingIsTriggered() throws Exception {
        // No arguments and no token: the runner exits 1 on the missing variable before contacting
        // anything.
        Outcome outcome = run(Map.of());
        assertEquals(1, outcome.exitCode());
        assertTrue(outcome.output().contains("GITHUB_TOKEN environment variable is not set"), outcome.output());
    }
}
