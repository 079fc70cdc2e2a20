/*
 * Seeds the sandbox library with bundled resource files: when its directory is missing, each
 * listed path is created under it and filled from the sandbox resource folder.
 */
package com.telbetix.kokos.sandbox;

import com.telbetix.kokos.sdk.model.Environment;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class SandboxManager {


    private static final List<Path> SANDBOX_SOURCES = List.of(
            Path.of("JASRC", "MUBASE.rpgle"),
            Path.of("SCP_SCH", "MUBASE.sch"),
            Path.of("SCP_LAY", "MUBASE.lay"),
            Path.of("SCP_CLO", "S_ALL.clo"),
            Path.of("registry.yaml")
    );

    private static final String RESOURCE_BASE_DIR = "sandbox";

    public static void initSandbox(Environment environment) throws Exception {
        SourceLibrary sandboxLib = environment.getLibraries().get("sandbox");
        if (sandboxLib == null) {
            throw new Exception("Sandbox library not found in sandbox environment");
        }
        // Only the library root is checked, so an existing root gets no files, even missing ones.
        if (!Files.exists(sandboxLib.getPath())) {
            for (Path src : SANDBOX_SOURCES) {
                Path sourcePath = sandboxLib.getPath().resolve(src);
                Files.createDirectories(sourcePath.getParent());
                // Looked up by file name only, e.g. JASRC/MUBASE.rpgle comes from the resource
                // sandbox/MUBASE.rpgle.
                SourceManager.copyAndPasteResource(RESOURCE_BASE_DIR + File.separator + sourcePath.getFileName(), sourcePath);
            }
        }
    }
}
