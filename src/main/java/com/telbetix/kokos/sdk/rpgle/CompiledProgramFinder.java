/*
 * Resolves an RPG program name to a compiled RpgProgram, using a bin folder per app (or per
 * developer) and an in-memory cache of compilation units shared by all finders. findRpgProgram
 * maps the name through the app's alias registry, derives the .bin path from
 * getCompiledSourcePath, and returns a cached unit when the cache is enabled. Otherwise it finds
 * the .rpgle source in the app libraries, has the configured compiler manager produce the binary,
 * loads it and caches its unit. When no source is found, or any step of compiling or loading
 * fails, the method returns null.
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
   * Static, so every finder instance shares the same cache; entries are keyed by the full .bin
   * path string.
   */
  static final ProgramCompilationCacheMgr COMPILATION_CACHE = new ProgramCompilationCacheMgr();

  private static final Logger LOGGER =
      LoggerFactory.getLogger(CompiledProgramFinder.class.getName());

  private final ExecutionContext context;

  public CompiledProgramFinder(ExecutionContext context) {
    this.context = context;
  }

  @Override
  public RpgProgram findRpgProgram(@NotNull String programName) {
    RpgProgram program = null;
    try (TelbetixSpan findProgramSpan = new TelbetixSpan()) {
      findProgramSpan.startSpan("CompiledProgramFinder - Find program " + programName);
      // Aliases redirect a requested name: if the registry maps X to PGM1, the cache key, the bin
      // file and the source lookup all use PGM1, while a name with no alias is used as given.
      String concreteProgramName =
          context.getApp().getRegistry().getRpgProgramsAliases().getOrDefault(programName, programName);
      // The user's app key is the first segment of the bin path, so an empty key is rejected
      // before any directory is touched.
      if (context.getUser().getApp().isBlank()) {
        throw new RuntimeException("App key cannot be empty");
      }
      // Passed to the compiler manager, which reports true when it skipped compilation and false
      // when it compiled; it is used only for debug logging.
      Consumer<Boolean> onSkipped =
          skipped -> {
            if (!skipped) {
              LOGGER.debug("Compiling {}", concreteProgramName);
            } else {
              LOGGER.debug("Program {} already compiled", concreteProgramName);
            }
          };
      // bin folder
      Path compiledSourcePath = getCompiledSourcePath();
      // The bin folder is created on demand so that the compiler has a place to write the .bin
      // file.
      if (!Files.exists(compiledSourcePath)) {
        try {
          Files.createDirectories(compiledSourcePath);
        } catch (IOException e) {
          throw new RuntimeException("Unable to create bin directory", e);
        }
      }
      Path filePath = compiledSourcePath.resolve(concreteProgramName + ".bin");
      String cacheId = filePath.toString();
      // A cache hit returns before the source is looked up, so a changed .rpgle file is not
      // recompiled while its unit stays cached.
      Optional<CompilationUnit> cached = getCached(cacheId);
      if (cached.isPresent()) {
        return new RpgProgram(cached.get(), concreteProgramName, ignored -> Unit.INSTANCE);
      }

      InputStream binInputStream = null;
      try {
        LOGGER.debug("Loading {}", filePath);
        // Searches the app libraries for JASRC/<name>.rpgle; a null result skips compilation and
        // leaves the result null.
        Path srcFilePath = SourceManager.findFilePath(context.getApp().getLibraries(), Paths.get("JASRC", concreteProgramName + ".rpgle"));
        if (srcFilePath != null) {
          try {
            long srcLastModified = srcFilePath.toFile().lastModified();
            // Both timestamps go to the compiler manager; when the .bin does not exist yet,
            // File.lastModified returns 0, so it reads as older than any existing source.
            KokosRpgleConfiguration.getInstance().getRpgCompilerMgr().compile(
                new RpgCompilerMgr.ResourceInfo(srcFilePath, srcLastModified),
                new RpgCompilerMgr.ResourceInfo(filePath, filePath.toFile().lastModified()), Format.BIN, false,
                List.of(new ProgramFinder(context.getApp())), onSkipped);
            // The stream is declared outside this try so that the finally block can close it
            // whether loading succeeds or throws.
            binInputStream = new FileInputStream(filePath.toFile());
            RpgProgram binaryProgram = RpgProgram.Companion.fromInputStream(binInputStream, concreteProgramName, SourceProgram.BINARY);
            // Only a unit loaded from a freshly compiled binary enters the cache, and only when
            // the program cache is enabled.
            pushCuToCache(cacheId, binaryProgram.getCu());
            program = binaryProgram;
          } catch (Exception e) {
            LOGGER.warn("Compilation error of {} this program will be interpreted", concreteProgramName, e);
          }
        }
      } finally {
        if (binInputStream != null) {
          try {
            binInputStream.close();
          } catch (IOException e) { /* do nothing */ }
        }
      }
    }
    return program;
  }

  /**
   * For a develop app with app key A and user u this yields BASE_TMP_DIR/A/u/JASRC, a separate bin
   * folder for each developer; otherwise it is BASE_TMP_DIR/A/JASRC, shared by all users of the
   * app.
   */
  Path getCompiledSourcePath() {
    App app = context.getApp();
    KokosUser user = context.getUser();
    Path envSuffix = app.getDevelop() ?
        Paths.get(user.getApp(), user.getUsername(), "JASRC") :
        Paths.get(user.getApp(), "JASRC");
    return MicroExecutorBaseConfiguration.BASE_TMP_DIR.resolve(envSuffix);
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

  private long getResourceLastModified(String resourcePath) throws Exception {
    resourcePath = resourcePath.replace("\\", "/");

    URL resourceURL = getClass().getResource(resourcePath);
    if (resourceURL == null) {
      throw new IllegalArgumentException("Resource not found: " + resourcePath);
    }
    String protocol = resourceURL.getProtocol();

    if ("jar".equals(protocol)) {
      // Estrai il percorso del file JAR
      String jarPath = resourceURL.getPath().substring(5, resourceURL.getPath().indexOf("!"));
      // Apri il JAR e accedi all'elemento specifico
      try (JarFile jarFile = new JarFile(jarPath)) {
        String entryPath =
            resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        JarEntry entry = jarFile.getJarEntry(entryPath);
        if (entry == null) {
          throw new IllegalArgumentException("Entry not found in JAR: " + resourcePath);
        }
        return entry.getTime();
      }
    } else if ("file".equals(protocol)) {
      // Se la risorsa si trova in una cartella
      return new File(resourceURL.toURI()).lastModified();
    } else {
      throw new IllegalArgumentException("Resource is not in a JAR or file protocol.");
    }
  }

  private void pushCuToCache(String cacheId, CompilationUnit cu) {
    boolean isCacheEnabled = KokosRpgleConfiguration.getInstance().isProgramCacheEnabled();
    if (!isCacheEnabled) {
      return;
    }
    COMPILATION_CACHE.put(cacheId, cu);
  }

  /**
   * Returns empty when caching is disabled, so every lookup then falls through to compilation.
   */
  private Optional<CompilationUnit> getCached(String cacheId) {
    boolean isCacheEnabled = KokosRpgleConfiguration.getInstance().isProgramCacheEnabled();
    return isCacheEnabled ? Optional.ofNullable(COMPILATION_CACHE.get(cacheId)) : Optional.empty();
  }
}
