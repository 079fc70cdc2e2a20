/*
 * Turns an RPG program name into an executable RpgProgram by compiling its source to a binary form
 * and loading that binary. findRpgProgram first maps the name through the app registry's RPG
 * program aliases, then looks for JASRC/<name>.rpgle in the app libraries. It hands the source and
 * the target .bin file, both with timestamps, to the configured compiler manager. The target .bin
 * lives in a per-app, and in develop mode per-user, directory under the base temp dir. Loaded
 * compilation units are kept in a static cache keyed by the .bin path when caching is enabled. A
 * missing source or any failure in compiling or loading yields null, and the warning logged on
 * failure says the program will be interpreted instead.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.Api;
import com.telbetix.rpgparser.parsing.ast.ApiDescriptor;
import com.telbetix.rpgparser.parsing.ast.ApiId;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.utils.Format;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompiledProgramFinder implements RpgProgramFinder {

    /**
     * Static, so it is shared by every finder instance; keys are full .bin paths, which keeps
     * different apps and develop-mode users apart.
     */
    static final ProgramCompilationCacheMgr COMPILATION_CACHE = new ProgramCompilationCacheMgr();

    private static final Logger LOGGER = LoggerFactory.getLogger(CompiledProgramFinder.class.getName());
    private final ExecutionContext context;

    public CompiledProgramFinder(ExecutionContext context) {
        this.context = context;
    }

    @Override
    public RpgProgram findRpgProgram(@NotNull String programName) {
        try (TelbetixSpan findProgramSpan = new TelbetixSpan()) {
            findProgramSpan.startSpan("CompiledProgramFinder - Find program " + programName);

            // Resolve alias
            String concreteProgramName = context.getApp()
                    .getRegistry()
                    .getRpgProgramsAliases()
                    .getOrDefault(
                            programName,
                            programName
                    );

            // The user's app key is the first segment of the bin directory, so it is rejected when
            // blank, before any directory is created.
            if(context.getUser().getApp().isBlank()){
                throw new RuntimeException("App key cannot be empty");
            }

            // Passed to the compiler manager, which reports whether compilation was skipped; it
            // only chooses the debug message.
            Consumer<Boolean> onSkipped = (skipped) -> {
                if(!skipped){
                    LOGGER.debug("Compiling {}", concreteProgramName);
                }
                else{
                    LOGGER.debug("Program {} already compiled", concreteProgramName);
                }
            };

            // Prepare target path
            Path compiledSourcePath = getCompiledSourcePath();
            if(!Files.exists(compiledSourcePath)){
                try {
                    Files.createDirectories(compiledSourcePath);
                } catch (IOException e) {
                    throw new RuntimeException("Unable to create bin directory", e);
                }
            }

            // Generate target source path
            Path filePath = compiledSourcePath.resolve(concreteProgramName + ".bin");
            String cacheId = filePath.toString();
            // A cache hit returns at once, without locating the source or comparing timestamps.
            Optional<CompilationUnit> cached = getCached(cacheId);
            if(cached.isPresent()){
                // The third argument is a Kotlin function type, so the lambda must return
                // Unit.INSTANCE.
                return new RpgProgram(cached.get(), concreteProgramName, ignored -> Unit.INSTANCE);
            }

            // Load program content
            InputStream binInputStream = null;
            try {
                LOGGER.debug("Loading {}", filePath);

                // Find original source
                Path srcFilePath = SourceManager.findFilePath(
                        this.context.getApp().getLibraries(),
                        Paths.get("JASRC", concreteProgramName + ".rpgle")
                );
                // No source found in any library means null, with nothing compiled or cached.
                if(srcFilePath != null) {
                    try{

                        long srcLastModified = srcFilePath.toFile().lastModified();
                        // For a .bin file that does not exist yet, File.lastModified reports 0L,
                        // which is what is passed as the target timestamp.
                        KokosRpgleConfiguration.getInstance()
                                .getRpgCompilerMgr()
                                .compile(
                                        new RpgCompilerMgr.ResourceInfo(srcFilePath, srcLastModified),
                                        new RpgCompilerMgr.ResourceInfo(filePath, filePath.toFile().lastModified()),
                                        Format.BIN,
                                        false,
                                        List.of(new ProgramFinder(this.context.getApp())),
                                        onSkipped
                                );

                        // gen RpgProgram from compiled program

                        binInputStream = new FileInputStream(filePath.toFile());
                        RpgProgram compiledProgram = RpgProgram.Companion.fromInputStream(
                                binInputStream,
                                concreteProgramName,
                                SourceProgram.BINARY
                        );

                        // Only successfully loaded programs are cached; on a failure nothing is
                        // cached, so the next lookup tries again.
                        pushCuToCache(cacheId, compiledProgram.getCu());

                        return compiledProgram;

                    }
                    catch(Exception e){
                        LOGGER.warn("Compilation error of {} this program will be interpreted", concreteProgramName, e);
                    }
                }

                return null;
            } finally {
                // The stream is opened only on the compile path, hence the null check; a failure
                // while closing it is dropped.
                if(binInputStream != null){
                    try {
                        binInputStream.close();
                    } catch (IOException e) {
                        // close failure is ignored
                    }
                }
            }
        }
    }

    /**
     * Example: app key "APP", user "bob", develop on gives BASE_TMP_DIR/APP/bob/JASRC; develop off
     * gives BASE_TMP_DIR/APP/JASRC.
     */
    Path getCompiledSourcePath(){

        // [BASE_TMP_DIR]\<APP KEY>[\<USR>]\JASRC
        App app = this.context.getApp();
        KokosUser user = this.context.getUser();

        Path envSuffix =
                app.getDevelop() ?
                        Paths.get(user.getApp(), user.getUsername(), "JASRC"):
                        Paths.get(user.getApp() , "JASRC");

        return MicroExecutorBaseConfiguration.BASE_TMP_DIR
                .resolve(envSuffix);
    }

    private long getResourceLastModified(String resourcePath) throws Exception {

        // Backslashes become forward slashes because classpath resource names use "/" as the
        // separator.
        resourcePath = resourcePath.replace("\\", "/");

        URL resourceURL = getClass().getResource(resourcePath);
        if (resourceURL == null) {
            throw new IllegalArgumentException("Resource not found: " + resourcePath);
        }

        String protocol = resourceURL.getProtocol();

        if ("jar".equals(protocol)) {

            // A jar URL path has the form "file:<jar path>!/<entry>", so skipping the five
            // characters of "file:" and cutting at "!" leaves the jar's filesystem path.
            String jarPath = resourceURL.getPath().substring(5, resourceURL.getPath().indexOf("!"));
            try (JarFile jarFile = new JarFile(jarPath)) {
                // Jar entry names carry no leading slash, unlike the absolute resource path used
                // with getResource.
                String entryPath = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
                JarEntry entry = jarFile.getJarEntry(entryPath);
                if (entry == null) {
                    throw new IllegalArgumentException("Entry not found in JAR: " + resourcePath);
                }
                return entry.getTime();
            }

        }
        if ("file".equals(protocol)) {
            return new File(resourceURL.toURI()).lastModified();
        } else {
            throw new IllegalArgumentException("Resource is not in a JAR or file protocol.");
        }

    }

    private void pushCuToCache(String cacheId, CompilationUnit cu){

        // With caching disabled the unit is simply not stored, and getCached below always reports
        // empty.
        boolean isCacheEnabled = KokosRpgleConfiguration.getInstance().isProgramCacheEnabled();
        if(!isCacheEnabled){
            return;
        }
        COMPILATION_CACHE.put(cacheId, cu);
    }

    private Optional<CompilationUnit> getCached(String cacheId){
        boolean isCacheEnabled = KokosRpgleConfiguration.getInstance().isProgramCacheEnabled();
        return isCacheEnabled ? Optional.ofNullable(COMPILATION_CACHE.get(cacheId)) : Optional.empty();
    }

    @Override
    public Copy findCopy(@NotNull CopyId copy) {
        return null;
    }

    @Override
    public Api findApi(@NotNull ApiId apiId) {
        return null;
    }

    @Override
    public ApiDescriptor findApiDescriptor(@NotNull ApiId apiId) {
        return null;
    }


}
