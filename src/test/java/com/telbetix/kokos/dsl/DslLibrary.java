package com.telbetix.kokos.dsl;

import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

/**
 * An app library folder made by a test (SCP_SCH, SCP_LAY, SCP_SET members) and an execution context
 * whose app holds it.
 */
public final class DslLibrary {

    public final Path folder;

    public DslLibrary(Path folder) {
        this.folder = folder;
    }

    public DslLibrary write(String member, String... lines) throws IOException {
        Path file = folder.resolve(member);
        Files.createDirectories(file.getParent());
        Files.write(file, java.util.List.of(lines));
        return this;
    }

    public ExecutionContext context() {
        SourceLibrary library = new SourceLibrary();
        library.setPath(folder);
        LinkedHashMap<String, SourceLibrary> libraries = new LinkedHashMap<>();
        libraries.put("test-lib", library);
        App app = new App();
        app.setLibraries(libraries);
        ExecutionContext context = new ExecutionContext();
        context.setApp(app);
        context.getUser().setUsername("JOHN");
        context.getUser().setApp("standard");
        context.getUser().setDevice("WEB");
        return context;
    }
}
