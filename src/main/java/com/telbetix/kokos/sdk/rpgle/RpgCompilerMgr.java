/*
 * Compiles an RPG source into a binary only when the binary is missing or older than the source.
 * It also remembers sources that failed to compile, so they are not retried until their
 * modification time moves forward. The deprecated overloads wrap File objects into ResourceInfo
 * pairs, and the shortest one passes a no-op skip callback. The main compile reports through the
 * skipped consumer whether it did any work. It then compiles either inside an existing main
 * execution context or with a fresh Configuration and the given program finders.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.util.LibraryVersionDumpMgr;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.utils.Format;
import com.telbetix.rpgparser.utils.RpgcompilerKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * High level helper for compiling an RPG program taking into account utilities around
 *  the compilation and the correct caching of compiled resources
 */
public class RpgCompilerMgr {
    private static final Logger LOGGER = LoggerFactory.getLogger(CompiledProgramFinder.class.getName());

    /**
     * lastModified is supplied by the caller and compared as given; the File overloads fill it
     * from File.lastModified, which is zero for a file that does not exist.
     */
    public record ResourceInfo(Path filePath, long lastModified) {
    }

    /**
     * For not serialized program we cache some info in memory
     */
    private final Map<String, Long> unserializedSources = new HashMap<>();
    private static final Marker COMPILE_MARKER = MarkerFactory.getMarker("COMPILE");

    /**
     * Used only when no main execution context exists yet; the no-argument constructor makes it
     * build a new Configuration for each such compilation.
     */
    private final Supplier<Configuration> configurationSupplier;

    public RpgCompilerMgr(Supplier<Configuration> configurationSupplier) {
        this.configurationSupplier = configurationSupplier;
    }

    public RpgCompilerMgr() {
        this(Configuration::new);
    }

    public void compile(ResourceInfo src,
                        ResourceInfo bin,
                        final Format format,
                        final boolean muteSupport,
                        List<RpgProgramFinder> programFinders,
                        java.util.function.Consumer<Boolean> skipped) throws Exception {
        LOGGER.debug(COMPILE_MARKER, "Request compilation of src: {}, bin: {}", src, bin);
        if (programFinders == null) programFinders = new ArrayList<>();

        // The key is the source file name without its last extension, so ORDERS.rpgle gives
        // ORDERS; sources with the same base name share one entry, and the name must contain a dot
        // or substring throws.
        String key = getKey(src.filePath().toFile());

        Long unserializedLastModified = unserializedSources.get(key);

        // If the bin file exist and is not modified compared to the source skip the compilation
        // Also, If the source is already flagged as not serialized,
        // skip the compilation check until the src lastModification date will be changed
        if ((bin.filePath.toFile().exists() &&
                (src.lastModified() <= bin.lastModified())) ||
                (unserializedLastModified != null && unserializedLastModified >= src.lastModified())) {
            // Example: a source at 1000 with an existing binary at 1200 is skipped; a source that
            // failed at 1000 and still reports 1000 is skipped too, but once touched to 1500 it
            // compiles again.
            if (skipped != null) skipped.accept(true);
        } else {
            if (skipped != null) skipped.accept(false);
            LOGGER.debug(COMPILE_MARKER, "Executing compilation of {}", src);

            // remove the source flag if present (we will re-check the compilation in this case)
            unserializedSources.remove(key);

            InputStream srcIn = null;
            OutputStream binOut = null;
            try {
                if (src.filePath != null)
                    try {
                        // A failure of the version dump is only logged and does not stop the
                        // compilation; the callback ignores the version it receives.
                        LibraryVersionDumpMgr.getInstance().dumpLibraryVersionIfNeeded(
                                src.filePath(),
                                seenLibraryVersion -> {
                                });
                    } catch (Exception e) {
                        LOGGER.warn("Error during dumping library version", e);
                    }

                srcIn = getSourceInputStream(src);
                binOut = Files.newOutputStream(bin.filePath());

                // When a context already exists it is reused, and neither the program finders nor
                // the configuration supplier are consulted.
                if (MainExecutionContext.INSTANCE.isCreated()) {
                    // We use an existing ExecutionContext
                    RpgcompilerKt.doCompilationAtRuntime(srcIn, binOut, format, muteSupport);
                } else {
                    LOGGER.debug(COMPILE_MARKER, "Loading configuration");
                    Configuration configuration = configurationSupplier.get();
                    RpgcompilerKt.compile(srcIn, binOut, format, muteSupport, programFinders, configuration);
                }

                LOGGER.debug(COMPILE_MARKER, "Compilation of {} succeded", src);
            } catch (Exception e) {
                // Insert the unserialized source into the map with the current last modified time
                unserializedSources.put(key, src.lastModified());
                throw e;
            } finally {
                if (srcIn != null) {
                    srcIn.close();
                }
                if (binOut != null) {
                    binOut.close();
                }

                // The key was removed before compiling and is put back only by the catch, so an
                // entry here means this attempt failed; the partly written binary is deleted after
                // both streams are closed.
                if (unserializedSources.get(key) != null) {
                    bin.filePath().toFile().delete();
                }
            }
        }
    }

    @Deprecated
    public void compile(File src,
                        File bin,
                        final Format format,
                        final boolean muteSupport,
                        List<RpgProgramFinder> programFinders,
                        java.util.function.Consumer<Boolean> skipped) throws Exception {

        compile(
                new ResourceInfo(src.toPath(), src.lastModified()),
                new ResourceInfo(bin.toPath(), bin.lastModified()),
                format, muteSupport, programFinders, skipped);
    }

    @Deprecated
    public void compile(File src,
                        File bin,
                        final Format format,
                        final boolean muteSupport,
                        List<RpgProgramFinder> programFinders) throws Exception {

        compile(src, bin, format, muteSupport, programFinders, skipped -> {

        });
    }

    private String getKey(File file) {
        return file.getName().substring(0, file.getName().lastIndexOf("."));
    }

    /**
     * Tries the file system first; on an IOException the path, with backslashes turned into
     * slashes, is looked up through this class's getResourceAsStream, and a null result becomes an
     * IOException naming the path.
     */
    private InputStream getSourceInputStream(ResourceInfo src) throws IOException {
        InputStream inputStream;
        try {
            inputStream = Files.newInputStream(src.filePath());
        } catch (IOException e) {
            // If the source does not exist, load the source as resource
            inputStream = this.getClass().getResourceAsStream(src.filePath().toString().replace("\\", "/"));
        }
        if (inputStream == null) {
            throw new IOException("Resource not found: " + src.filePath);
        }
        return inputStream;
    }
}
