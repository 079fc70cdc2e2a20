/*
 * Reads a loaded source one row per call and keeps the position between calls. startReading or
 * startMemberRead loads a source and returns row 0 with progressive 1. retrieveNextMember or
 * readNextFromMember returns the next row and advances, and finalizeMemberRead returns an empty
 * row with FINE. Both paths share one reader, one position and currentLoadedSource, so
 * retrieveNextMember called after a member read goes on with that member's rows.
 */
package com.telbetix.kokos.copy.g75;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.util.ExtensionDictionary;
import com.telbetix.kokos.util.LibraryReader;

import java.nio.file.FileSystems;
import java.util.Optional;

public class G75Impl implements G75 {

    /**
     * Sent while the returned row exists; MESSAGE_FINE means the position is past the last row.
     */
    public static final String MESSAGE_CONT = "CONT";
    public static final String MESSAGE_FINE = "FINE";
    private static final String FILE_SEPARATOR = FileSystems.getDefault().getSeparator();
    private final LibraryReader libraryReader;
    /**
     * Rows already returned, which is also the index of the next row to read; it is 0 right after
     * a reload, and that makes the next-row methods answer FINE.
     */
    private int readingProgress = 0;
    /**
     * Absolute path from the reader; it is null until the first load, and only whether it is null
     * is checked.
     */
    private String currentLoadedMemberPath = null;
    /**
     * The file name or the separator-joined member key that the reader holds, compared to decide
     * whether to reload.
     */
    private String currentLoadedSource = null;
    private String contentMember = "";
    private String message = "";

    public G75Impl(ExecutionContext context) {

        this.libraryReader = new LibraryReader(context);
    }

    @Override
    public G75Result startReading(String tableEntryFile) {

        // init is true, so a name other than the one already loaded is reloaded and the
        // position restarts.
        var loaded = this.loadFile(tableEntryFile, true);
        // The position is set to 1 even when nothing was reloaded, so calling this again on the
        // same file rewinds it.
        loaded.ifPresent(v -> this.currentLoadedMemberPath = v);

        this.readingProgress = 1;
        this.contentMember = this.getContentMember(0);
        this.message = this.getMessage(0);

        return this.buildResult();
    }

    @Override
    public G75Result retrieveNextMember(String tableEntryFile) {

        // With init false, nothing is reloaded once any source is loaded, even if tableEntryFile
        // names another file. On a fresh instance the first call loads and then answers FINE with
        // progressive 0.
        var loaded = this.loadFile(tableEntryFile, false);
        loaded.ifPresent(v -> this.currentLoadedMemberPath = v);

        if (this.readingProgress == 0) {

            this.message = MESSAGE_FINE;

            return this.buildResult();
        }

        this.contentMember = this.getContentMember(this.readingProgress);
        this.message = this.getMessage(this.readingProgress);
        // The returned progressive is the 1-based number of the row just read. A 3-row file gives
        // 1, 2 and 3 with CONT, then 4 with an empty row and FINE, and the count keeps rising on
        // later calls.
        this.readingProgress++;

        return this.buildResult();
    }

    @Override
    public G75Result startMemberRead(String targetFile, String entryName) {

        // Reloads only when "targetFile/entryName" differs from the loaded one; a reload resets the
        // position to 0.
        var loaded = this.loadMember(targetFile, entryName);
        loaded.ifPresent(v -> this.currentLoadedMemberPath = v);

        this.readingProgress = 1;
        this.contentMember = this.getContentMember(0);
        this.message = this.getMessage(0);

        return this.buildResult();
    }

    @Override
    public G75Result readNextFromMember(String targetFile, String entryName) {

        var loaded = this.loadMember(targetFile, entryName);
        loaded.ifPresent(v -> this.currentLoadedMemberPath = v);

        // A member that was reloaded by this call has position 0, so this read answers FINE,
        // returns no row and leaves the previous content in the result.
        if (this.readingProgress == 0) {

            this.message = MESSAGE_FINE;

            return this.buildResult();
        }

        this.contentMember = this.getContentMember(this.readingProgress);
        this.message = this.getMessage(this.readingProgress);
        this.readingProgress++;

        return this.buildResult();
    }

    @Override
    public G75Result finalizeMemberRead(String targetFile, String entryName) {

        var loaded = this.loadMember(targetFile, entryName);
        loaded.ifPresent(v -> this.currentLoadedMemberPath = v);

        // The position is left unchanged, so the result still carries the last progressive.
        this.contentMember = "";
        this.message = MESSAGE_FINE;

        return this.buildResult();
    }

    private Optional<String> loadFile(String tableEntryFile, boolean init) throws RuntimeException {

        if (this.currentLoadedMemberPath != null) {

            // Only the same name as the one loaded counts as already loaded.
            if (tableEntryFile.equals(this.currentLoadedSource) || !init) {

                return Optional.empty();
            }
        }

        // Every reload restarts the position at 0.
        this.readingProgress = 0;

        this.libraryReader.loadFile(tableEntryFile);
        String path = this.libraryReader.getAbsolutePath();
        this.currentLoadedSource = tableEntryFile;

        return Optional.of(path);
    }

    private Optional<String> loadMember(String targetFile, String entryName) throws RuntimeException {

        // Joined with the platform separator, for example "QSRC/MBR1" on Unix-like systems.
        String fileMemberPattern = "%s" + FILE_SEPARATOR + "%s";
        String memberKey = String.format(fileMemberPattern, targetFile, entryName);
        if (this.currentLoadedMemberPath != null) {

            if(memberKey.equals(this.currentLoadedSource)) {

                return Optional.empty();
            }
        }

        this.readingProgress = 0;

        this.libraryReader.loadMember(targetFile, entryName, ExtensionDictionary.getExtensionByFolder(targetFile));
        String path = this.libraryReader.getAbsolutePath();
        this.currentLoadedSource = memberKey;

        return Optional.of(path);
    }

    private String getContentMember(int position) {

        // A position out of range yields an empty row instead of an exception.
        return this.libraryReader.getSize() > position ? this.libraryReader.getAt(position) : "";
    }

    private String getMessage(int position) {

        return this.libraryReader.getSize() > position ? MESSAGE_CONT : MESSAGE_FINE;
    }

    private G75Result buildResult() {

        return new G75Result(this.readingProgress, this.contentMember, this.message);
    }
}
