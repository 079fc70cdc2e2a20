/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.rpginterop;

import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.Api;
import com.telbetix.rpgparser.parsing.ast.ApiDescriptor;
import com.telbetix.rpgparser.parsing.ast.ApiId;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Finds NAME.rpgle programs in a folder, and copies in its FILE sub-folders. */
public class DirRpgProgramFinder implements RpgProgramFinder {
    private final File directory;

    public DirRpgProgramFinder(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public RpgProgram findRpgProgram(String name) {
        File file = new File(directory, name.toUpperCase() + ".rpgle");
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return RpgProgram.Companion.fromInputStream(in, name.toUpperCase(), SourceProgram.RPGLE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Copy findCopy(CopyId copyId) {
        File file = Rpg_systemKt.toFile(copyId, directory);
        if (file == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return Copy.Companion.fromInputStream(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Api findApi(ApiId apiId) {
        return null;
    }

    @Override
    public ApiDescriptor findApiDescriptor(ApiId apiId) {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + directory + ")";
    }
}
