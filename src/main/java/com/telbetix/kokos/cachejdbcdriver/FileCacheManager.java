package com.telbetix.kokos.cachejdbcdriver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.stream.Stream;

/**
 * Results kept as files in a folder, one per query (named by the SHA-256 of its key, ending in
 * ".cache", holding the key and the result), so they outlive the JVM and are shared by the
 * connections that name the same folder.
 */
public class FileCacheManager implements CacheManager {
    private static final String SUFFIX = ".cache";
    private final Path folder;

    public FileCacheManager(String path) {
        this.folder = Path.of(path);
        try {
            // The folder is created up front; if that fails, construction throws
            // UncheckedIOException.
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public CachedResultSet getCachedResult(String query) {
        Path file = file(query);
        if (!Files.exists(file)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            // The stored key is compared, so a file whose key differs reads as a miss rather than
            // a wrong result.
            return query.equals(in.readUTF()) ? (CachedResultSet) in.readObject() : null;
        } catch (IOException | ClassNotFoundException e) {
            // an unreadable entry is a miss; the next result replaces it
            return null;
        }
    }

    @Override
    public void cacheResult(String query, CachedResultSet cachedResult) {
        Path file = file(query);
        try {
            // The temporary file sits in the same folder so the move can be atomic, and readers
            // never see a half-written entry. Its ".tmp" ending keeps it out of clearCache.
            Path temporary = Files.createTempFile(folder, "entry", ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(temporary))) {
                out.writeUTF(query);
                out.writeObject(cachedResult);
            }
            // REPLACE_EXISTING lets a newer result overwrite an entry for the same key.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void clearCache() {
        try (Stream<Path> files = Files.list(folder)) {
            // Only ".cache" files are deleted; the listing is collected first so that deleting
            // does not run during the directory stream.
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(SUFFIX)).toList()) {
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String query) {
        try {
            // Gives fixed-length names whatever the key: 32 bytes become 64 hex characters plus
            // ".cache".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(query.getBytes(StandardCharsets.UTF_8));
            return folder.resolve(HexFormat.of().formatHex(digest) + SUFFIX);
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
