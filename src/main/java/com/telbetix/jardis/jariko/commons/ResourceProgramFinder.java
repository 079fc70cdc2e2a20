/*
 * Resolves RPG APIs, copy members and programs to class-loader resources under libraries/std, then
 * opens each resource it finds and parses it with the interpreter's loaders. Each find method
 * calls its matching get...URL method and returns null when the class loader has no such resource.
 * Any failure while reading or parsing is wrapped in a RuntimeException. Names are upper-cased and
 * given the .rpgle suffix before lookup, and equality depends only on the program sub-path.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.Api;
import com.telbetix.rpgparser.parsing.ast.ApiDescriptor;
import com.telbetix.rpgparser.parsing.ast.ApiId;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceProgramFinder implements RpgProgramFinder {
    /**
     * Root of every lookup; it is relative, so the class loader resolves it against its own roots.
     */
    private static final Path STD_LIB_PATH = Path.of("libraries/std");
    /**
     * Sub-path under libraries/std that holds programs; it is used as given, without upper-casing,
     * and it is the only state that equals and hashCode compare.
     */
    private final String rpglePath;

    private final ClassLoader classLoader;

    public ResourceProgramFinder(String rpglePath, ClassLoader classLoader) {
        this.rpglePath = rpglePath;
        this.classLoader = classLoader;
    }

    public ResourceProgramFinder(String rpglePath) {
        // The class loader comes from ResourceProgramFinderClassloaderFactory.
        this(rpglePath, ResourceProgramFinderClassloaderFactory.newInstance().createClassLoader());
    }

    @Override
    public @Nullable Api findApi(@NotNull ApiId apiId) {
        try {
            URL url = getApiURL(apiId);
            if (url == null) return null;
            // The stream is closed by try-with-resources whether parsing succeeds or throws.
            try (InputStream stream = url.openStream()) {
                return Api.Companion.loadApi(stream, SourceProgram.RPGLE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public @Nullable URL getApiURL(@NotNull ApiId apiId) throws URISyntaxException {
        // A non-null library is rejected with IllegalArgumentException, which findApi does not
        // catch, so it reaches the caller unwrapped.
        if (apiId.getLibrary() != null) {
            throw new IllegalArgumentException("Library not supported");
        }
        Path apiPath = STD_LIB_PATH;
        if (apiId.getFile() != null) {
            apiPath = apiPath.resolve(apiId.getFile().toUpperCase());
        }
        // Example: file qlib and member util give libraries/std/QLIB/UTIL.rpgle; without a file,
        // the member sits directly under libraries/std.
        apiPath = apiPath.resolve(apiId.getMember().toUpperCase() + ".rpgle");
        return getResource(apiPath.toString());
    }

    @Override
    public @Nullable ApiDescriptor findApiDescriptor(@NotNull ApiId apiId) {
        // Always null, so no API descriptor is ever served from resources.
        return null;
    }

    @Override
    public @Nullable Copy findCopy(@NotNull CopyId copyId) {
        try {
            URL url = getCopyURL(copyId);
            if (url == null) return null;
            try (InputStream stream = url.openStream()) {
                return Copy.Companion.fromInputStream(stream);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public @Nullable URL getCopyURL(@NotNull CopyId copyId) throws URISyntaxException {
        if (copyId.getLibrary() != null) {
            throw new IllegalArgumentException("Library not supported");
        }
        Path copyPath = STD_LIB_PATH;
        if (copyId.getFile() != null) {
            copyPath = copyPath.resolve(copyId.getFile().toUpperCase());
        }
        // Same layout as getApiURL, so an API id and a copy id with equal file and member map to
        // the same resource.
        copyPath = copyPath.resolve(copyId.getMember().toUpperCase() + ".rpgle");
        return getResource(copyPath.toString());
    }

    @Override
    public @Nullable RpgProgram findRpgProgram(@NotNull String name) {
        try {
            URL url = getRpgProgramURL(name);
            if (url == null) return null;
            try (InputStream stream = url.openStream()) {
                // The name handed to the parser is upper-cased, matching the file name used for
                // the lookup.
                return RpgProgram.Companion.fromInputStream(stream, name.toUpperCase(), SourceProgram.RPGLE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public @Nullable URL getRpgProgramURL(@NotNull String name) throws URISyntaxException {
        // Example: rpglePath pgms and name hello give libraries/std/pgms/HELLO.rpgle.
        return getResource(STD_LIB_PATH.resolve(rpglePath).resolve(name.toUpperCase() + ".rpgle").toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResourceProgramFinder that = (ResourceProgramFinder) o;

        return rpglePath.equals(that.rpglePath);
    }

    @Override
    public int hashCode() {
        return rpglePath.hashCode();
    }

    @Override
    public String toString() {
        // Shows the URL of the libraries/std root, or the text null when the class loader cannot
        // find it.
        return "" + getResource(STD_LIB_PATH.toString());
    }

    private URL getResource(String name) {
        // Path.toString uses the platform separator, which is a backslash on Windows, while
        // class-loader resource names need forward slashes.
        return classLoader.getResource(name.replace("\\", "/"));
    }
}
