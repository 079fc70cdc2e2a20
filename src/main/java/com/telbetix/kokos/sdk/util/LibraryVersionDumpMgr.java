/*
 * Records and logs the version of each source library, meaning its branch, revision and an
 * uncommitted-changes flag, read from its Git repository or else from a .dslversion file. One
 * cached entry per library path is kept in a synchronized map. Construction logs every given
 * library once. Later, dumpLibraryVersionIfNeeded(Path, ...) re-reads a cached library's version
 * when a file inside it was modified after the entry's seenAt time, passes each freshly read
 * version to the consumer and then logs it. A static INSTANCE is set by newInstance and read by
 * getInstance.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class LibraryVersionDumpMgr {

    private static final Logger LOGGER = LoggerFactory.getLogger(LibraryVersionDumpMgr.class);

    /**
     * Keyed by the library path, not the library name, so two names sharing a path share one
     * entry.
     */
    private final Map<Path, SourceLibraryVersion> sourceLibraryVersionMap = Collections.synchronizedMap(new HashMap<>());

    private static final String UNKNOWN = "UNKNOWN";

    /**
     * Holds the most recently created manager; getInstance fails until newInstance has run.
     */
    private static LibraryVersionDumpMgr INSTANCE;

    /**
     * Fills the cache for every library; a failure on one library is logged so the remaining
     * libraries are still processed.
     */
    LibraryVersionDumpMgr(Map<String, SourceLibrary> libraries) {
        libraries.forEach((k, v) -> {
            try {
                dumpLibraryVersion(k, v);
            } catch (Exception e) {
                LOGGER.error("Error while dumping library version", e);
            }
        });
    }

    /**
     * A second call only warns: it still replaces the previous instance, and with it the previous
     * cache.
     */
    public static LibraryVersionDumpMgr newInstance(Map<String, SourceLibrary> libraries) {
        if (INSTANCE != null) {
            LOGGER.warn("LibraryVersionDumpMgr is already initialized");
        }
        INSTANCE = new LibraryVersionDumpMgr(libraries);
        return INSTANCE;
    }

    public static LibraryVersionDumpMgr getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("LibraryVersionDumpMgr is not initialized");
        }
        return INSTANCE;
    }

    /**
     * seenAt is when the version was read; it is the time compared with file modification times,
     * and the five-argument constructor stamps the current time.
     */
    public record SourceLibraryVersion(String name, SourceLibrary sourceLibrary, String branch, String revision, boolean uncommittedChanges, Date seenAt) {
        public SourceLibraryVersion(String name, SourceLibrary sourceLibrary, String branch, String revision, boolean uncommittedChanges) {
            this(name, sourceLibrary, branch, revision, uncommittedChanges, new Date());
        }

    }

    /**
     * A null checking time forces a re-read of an already cached entry; the consumer does nothing,
     * so the only effect is the cache update and the log line.
     */
    public void dumpLibraryVersion(String name, SourceLibrary sourceLibrary) {
        dumpLibraryVersionIfNeeded(name, sourceLibrary, null, seenLibrayVersion -> {});
    }

    /**
     * Only libraries already in the cache are considered, and a library matches when its path
     * string occurs anywhere in the file path string, so more than one library can match. Every
     * Throwable is logged and swallowed, so callers never see a failure.
     */
    public void dumpLibraryVersionIfNeeded(Path filePath, Consumer<SourceLibraryVersion> seenLibraryVersion) {
        try {
            var libsContainFilePath = sourceLibraryVersionMap.values().stream()
                    .filter(version -> filePath.toString().contains(version.sourceLibrary().getPath().toString()));
            libsContainFilePath.forEach(version -> {
                try {
                    var lastModifiedTime = new Date(Files.getLastModifiedTime(filePath).toMillis());
                    dumpLibraryVersionIfNeeded(version.name(), version.sourceLibrary(), lastModifiedTime, seenLibraryVersion);
                } catch (IOException e) {
                    LOGGER.warn("Error while getting last modified time for file: {}", filePath, e);
                }
            });
        } catch (Throwable e) {
            LOGGER.warn("Error while getting library version for file: {}", filePath, e);
        }
    }

    /**
     * An absent entry is created inside computeIfAbsent and reported there, and the exit flag then
     * skips the freshness check. A present entry is re-read when checkingTime is null or seenAt is
     * earlier: with seenAt at 10:00, a file modified at 10:05 triggers a re-read, one modified at
     * 09:55 does nothing and the consumer is not called.
     */
    void retrieveLibraryVersion(String name, SourceLibrary sourceLibrary, Date checkingTime, Consumer<SourceLibraryVersion> retrievedLibraryVersion) throws Exception {
        // A mutable holder is needed because the lambda can only capture effectively final
        // variables.
        var exit = new AtomicBoolean(false);
        var sourceLibraryVersion = sourceLibraryVersionMap.computeIfAbsent(sourceLibrary.getPath(),
                k -> {
                    exit.set(true);
                    try {
                        var createdSourceLibraryVersion = createSourceLibraryVersion(name, sourceLibrary);
                        retrievedLibraryVersion.accept(createdSourceLibraryVersion);
                        return createdSourceLibraryVersion;
                    } catch (Exception e) {
                        LOGGER.error("Error while getting source library version", e);
                    }
                    // On a read failure an UNKNOWN entry is still cached and reported, so a later
                    // call with a newer checking time can replace it.
                    var createdSourceLibraryVersion = new SourceLibraryVersion(name, sourceLibrary, UNKNOWN, UNKNOWN, false);
                    retrievedLibraryVersion.accept(createdSourceLibraryVersion);
                    return createdSourceLibraryVersion;
                });
        if (exit.get()) {
            return;
        }

        // Errors from this re-read propagate, and the cached entry is then left as it was.
        if (checkingTime == null || sourceLibraryVersion.seenAt.before(checkingTime)) {
            var createdSourceLibraryVersion = createSourceLibraryVersion(name, sourceLibrary);
            sourceLibraryVersionMap.put(sourceLibrary.getPath(), createdSourceLibraryVersion);
            retrievedLibraryVersion.accept(createdSourceLibraryVersion);
        }
    }

    /**
     * Wraps the caller's consumer: the version is handed over first, then logged at WARN when
     * there are uncommitted changes or branch or revision is UNKNOWN, otherwise at INFO, showing
     * the revision's first seven characters.
     */
    private void dumpLibraryVersionIfNeeded(String name, SourceLibrary sourceLibrary, Date checkingTime, Consumer<SourceLibraryVersion> seenLibraryVersion) {
        try {
            retrieveLibraryVersion(name, sourceLibrary, checkingTime, sourceLibraryVersion -> {
                seenLibraryVersion.accept(sourceLibraryVersion);
                var uncommittedChanges = sourceLibraryVersion.uncommittedChanges ? "YES" : "NO";
                var level = sourceLibraryVersion.uncommittedChanges || sourceLibraryVersion.revision.equals(UNKNOWN) || sourceLibraryVersion.branch.equals(UNKNOWN) ? Level.WARN : Level.INFO;
                LOGGER
                        .atLevel(level)
                        .log("Kokos DSL library - name: {}, version: {}, branch: {}, uncommittedChanges: {}", name, sourceLibraryVersion.revision.substring(0, 7), sourceLibraryVersion.branch, uncommittedChanges);
            });
        } catch (Exception e) {
            LOGGER.error("Error while getting source library version", e);
        }
    }

    /**
     * Git is used only if <path>/.git exists. The branch comes from the repository, the revision
     * is HEAD's object id in hex, and any non-clean status sets uncommittedChanges.
     */
    private static SourceLibraryVersion createSourceLibraryVersion(String name, SourceLibrary sourceLibrary) throws Exception {
        File gitDir = new File(sourceLibrary.getPath().toString(), ".git");
        if (!gitDir.exists()) {
            return createSourceLibraryVersionFallback(name, sourceLibrary);
        }
        try (Git git = Git.open(sourceLibrary.getPath().toFile())) {
            var repo = git.getRepository();
            var clean = git.status().call().isClean();
            return new SourceLibraryVersion(name, sourceLibrary, repo.getBranch(), repo.resolve(Constants.HEAD).getName(), !clean);
        }
    }

    /**
     * Reads "key: value" lines; a line with other than exactly one colon is skipped, so "revision:
     * abc123" gives revision "abc123" but a value containing a colon is dropped. Missing name,
     * branch or revision fall back to the given name or UNKNOWN, and uncommittedChanges is always
     * false here.
     */
    private static SourceLibraryVersion createSourceLibraryVersionFallback(String name, SourceLibrary sourceLibrary) throws Exception {
        File dslVersionPath = new File(sourceLibrary.getPath().toString(), ".dslversion");
        if (!dslVersionPath.exists()) {
            return new SourceLibraryVersion(name, sourceLibrary, UNKNOWN, UNKNOWN, false);
        }
        var versionInfos = new HashMap<String, String>();
        for (String line : Files.readAllLines(dslVersionPath.toPath())) {
            String[] parts = line.split(":");
            if (parts.length == 2) {
                versionInfos.put(parts[0].trim(), parts[1].trim());
            }
        }
        return new SourceLibraryVersion(versionInfos.getOrDefault("name", name), sourceLibrary, versionInfos.getOrDefault("branch", UNKNOWN), versionInfos.getOrDefault("revision", UNKNOWN), false);
    }

}
