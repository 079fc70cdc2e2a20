/*
 * Compiles each RPG source found under the JASRC subdirectory of every given source directory with
 * the Jariko compiler and writes a CSV log: one "false" row per reported error and one "true" row
 * for each program whose compile call returns without throwing. A single Configuration is shared
 * by all compiles, and its JarikoCallback handlers all read the AtomicReference holding the
 * program being compiled, so that reference must be set before each compile call. Database file
 * metadata is resolved on demand from RELOAD_METADATA folders through a cache kept for the whole
 * run. The header and every row writer must emit the same columns, including the customizer's
 * extra columns.
 */
package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.jardis.jariko.commons.UserProgramFinder;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.ErrorEventSource;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.interpreter.FeaturesFactory;
import com.telbetix.rpgparser.interpreter.FileMetadata;
import com.telbetix.rpgparser.interpreter.JarikoVersion;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.utils.Format;
import com.telbetix.rpgparser.utils.RpgcompilerKt;
import com.strumenta.kolasu.model.Point;
import com.strumenta.kolasu.model.Position;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check all rpgle programs with jarikoCallback
 * It needs ".json" reload metadata files
 */
public class RpgSyntaxChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(RpgSyntaxChecker.class.getName());

    public static final String AT_POSITION_REGEXP =
            "at:?\\s+Position\\(start=Line\\s+\\d+,\\s+Column\\s+\\d+,\\s+end=Line\\s+\\d+,\\s+Column\\s+\\d+\\)";

    /**
     * Supplies the error event filter, the same-copy-error flag, the CSV customizer and the
     * separator used by every method below.
     */
    private final RpgSyntaxCheckerOptions syntaxCheckerOptions;
    /**
     * Read once per class load; its revision is written into every CSV row.
     */
    private static final JarikoVersion JARIKO_VERSION = FeaturesFactory.INSTANCE.getJarikoVersionVersion();

    public RpgSyntaxChecker(RpgSyntaxCheckerOptions syntaxCheckerOptions) {
        this.syntaxCheckerOptions = syntaxCheckerOptions;
    }

    public RpgSyntaxChecker() {
        this(new RpgSyntaxCheckerOptions());
    }

    /**
     * Check all sources
     * @param sourceDirs The list of directories containing rpgle programs
     * @param logPath The path where CSV log will be stored
     * @param callback Callback to report process status
     * @throws KokosException When any error occurs
     */
    public void checkAllSources(List<File> sourceDirs, File logPath, RpgSyntaxCheckerCallback callback) throws KokosException {
        // The default filter takes the text after the last dot as the extension, so "PGM1.rpgle"
        // yields "rpgle" and a name with no dot yields the whole name. Extensions unknown to
        // SourceProgram throw NoSuchElementException and are rejected, and known ones are accepted
        // only when getSourceType() is true.
        checkAllSources(sourceDirs, logPath, (dir, name) -> {
            String ext = name.substring(name.lastIndexOf(".") + 1);
            try {
                return SourceProgram.Companion.getByExtension(ext).getSourceType();
            } catch (NoSuchElementException e) {
                return false;
            }
        }, callback);
    }

    /**
     * Check all sources
     * @param sourceDirs The list of directories containing rpgle programs
     * @param logPath The path where CSV log will be stored
     * @param filenameFilter Filename filter to get programs to consider
     * @param callback Callback to report process status
     * @throws KokosException When any error occurs
     */
    public void checkAllSources(List<File> sourceDirs,
                                File logPath,
                                FilenameFilter filenameFilter,
                                RpgSyntaxCheckerCallback callback) throws KokosException {
        String prologMessage = "Compiling sources, sourceDirs: " + sourceDirs.stream().map(File::getPath).collect(Collectors.joining(", ")) + ", logPath: " + logPath;
        LOGGER.info(prologMessage);

        // Only the JASRC subdirectories are scanned for sources, while metadata lookup in
        // createReloadConfig uses the parent source directories.
        List<File> rpgleDirs = sourceDirs.stream().map(dir -> new File(dir, "JASRC")).collect(Collectors.toList());
        // Acts as a checklist: files are removed as the main loop visits them, and any left over
        // are logged as not logged at the end.
        Set<File> programsToCheck = getProgramsToCheck(rpgleDirs, filenameFilter);
        int totalProgramsToCheck = programsToCheck.size();

        callback.onMessage(prologMessage);
        Configuration configuration = new Configuration();
        Options options = new Options();
        options.setDebuggingInformation(true);
        configuration.setOptions(options);

        // Shared by every compile, so each database file name is searched for at most once, and a
        // miss is cached as an empty Optional.
        Map<String, Optional<File>> dbFileToFile = new HashMap<>();
        configuration.setReloadConfig(createReloadConfig(sourceDirs, dbFileToFile));

        // The old log is removed so createNewFile below can start a fresh file; failing to delete
        // stops the run before anything is compiled.
        if (logPath.exists() && !logPath.delete()) {
            throw new KokosException("Cannot delete: " + logPath);
        }

        // The absolute form ensures a parent exists for a bare name such as "out.csv", whose
        // relative getParentFile would be null.
        File parentDir = logPath.getAbsoluteFile().getParentFile();
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            throw new KokosException("Cannot create: " + parentDir);
        }
        try {
            if (!logPath.createNewFile()) {
                throw new KokosException("File already exists");
            }

            // Set just before each compile so every callback attributes its rows and copy ids to
            // the program currently being compiled.
            AtomicReference<ProgramDefinition> compilingProgram = new AtomicReference<>();
            FileWriter writer = new FileWriter(logPath, StandardCharsets.UTF_8);
            writeHeader(writer);
            JarikoCallback jarikoCallback = new JarikoCallback();
            configuration.setJarikoCallback(jarikoCallback);

            Set<SourceReference> checkedCopyReferences = new HashSet<>();
            // Names of programs that already have at least one row; its size is written as the
            // "Programs checked" column, so counting a program twice is avoided by using a set.
            Set<String> alreadyPgmNamesLogged = new HashSet<>();

            jarikoCallback.setOnError(errorEvent -> {
                // Events rejected by the configured filter are dropped without any row or log.
                if (syntaxCheckerOptions.getErrorEventFilter().test(compilingProgram.get().getPath().toFile(), errorEvent)) {
                    SourceReference sourceReference = errorEvent.getSourceReference();
                    // When same-copy errors are excluded, an error from a copy source whose
                    // SourceReference was already added is only debug-logged; add returns false
                    // for that duplicate, so the first occurrence is still written.
                    if (!syntaxCheckerOptions.isInclSameCopyErr() &&
                            Objects.requireNonNull(sourceReference).getSourceReferenceType() == SourceReferenceType.Copy &&
                            !checkedCopyReferences.add(sourceReference)) {
                        LOGGER.debug(sourceReference + " already checked");
                    } else {
                        try {
                            // Added before writing so the "Programs checked" count on this row
                            // already includes the current program.
                            alreadyPgmNamesLogged.add(compilingProgram.get().getName());
                            handleErrorEvent(compilingProgram, writer, errorEvent, totalProgramsToCheck, alreadyPgmNamesLogged.size());
                        } catch (Throwable ex) {
                            LOGGER.error("Cannot log error: {} ", errorEvent);
                            LOGGER.error("Caused by", ex);
                            callback.onError("Checking failed" + ex.getMessage());
                        }
                    }
                }
                // The Kotlin callback expects Unit as its return value.
                return Unit.INSTANCE;
            });
            // Encoding errors of the compilation unit are logged as parser errors of the program
            jarikoCallback.setOnCompilationUnitEncodingError((error, cu, format) -> {
                String errorStackTrace = Arrays.stream(error.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining("\n"));
                ErrorEvent errorEvent = new ErrorEvent(new Exception(errorStackTrace), ErrorEventSource.Parser, 0, new SourceReference(SourceReferenceType.Program, compilingProgram.get().getName(), 1, new Position(new Point(1, 0), new Point(1, 0))));
                try {
                    alreadyPgmNamesLogged.add(compilingProgram.get().getName());
                    handleErrorEvent(compilingProgram, writer, errorEvent, totalProgramsToCheck, alreadyPgmNamesLogged.size());
                } catch (Throwable ex) {
                    LOGGER.error("Cannot log error: {} ", errorEvent);
                    LOGGER.error("Caused by", ex);
                    callback.onError("Checking failed" + ex.getMessage());
                }
                return Unit.INSTANCE;
            });
            // Records each included copy id on the current program and returns the copy source
            // unchanged.
            jarikoCallback.setBeforeCopyInclusion((copyId, s) -> {
                compilingProgram.get().getCopyList().add(copyId.toString());
                return s;
            });

            // Lets the compiler resolve called programs from the same JASRC directories.
            List<RpgProgramFinder> programFinders = rpgleDirs.stream().map(File::toPath).map(UserProgramFinder::new).collect(Collectors.toList());
            Set<String> checkedPgm = new HashSet<>();

            for (File sourceDir : rpgleDirs) {
                // listFiles returns null for a missing or unreadable directory, which makes
                // requireNonNull throw NullPointerException here.
                for (File rpgSource : Objects.requireNonNull(sourceDir.listFiles(filenameFilter))) {
                    if (rpgSource.isDirectory()) {
                        continue;
                    }
                    // Removed before the duplicate-name check so a same-named file from a later
                    // directory also counts as visited.
                    programsToCheck.remove(rpgSource);
                    // Strips the last extension, "PGM1.rpgle" giving "PGM1"; when two directories
                    // hold the same name only the first one reached is compiled.
                    String pgmName = rpgSource.getName().substring(0, rpgSource.getName().lastIndexOf("."));
                    if (checkedPgm.add(pgmName)) {
                        LOGGER.info("Checking {}", rpgSource);
                        callback.onMessage("Checking " + rpgSource);
                        compilingProgram.set(new ProgramDefinition(pgmName, rpgSource.toPath()));
                        // Gives the customizer the fresh definition before compilation starts.
                        syntaxCheckerOptions.getCsvCreatorCustomizer().beforeCheckingSyntax(compilingProgram.get());

                        try (InputStream in = new FileInputStream(rpgSource)) {
                            RpgcompilerKt.compile(in,
                                    null,
                                    Format.BIN,
                                    false,
                                    programFinders,
                                    configuration);

                            // empty values for the error-specific columns
                            StringBuilder filler = new StringBuilder();
                            // Seven empty fields fill the columns from "Source type" to "Message",
                            // plus one per customizer column, so "true" rows line up with the header.
                            for (int i = 0; i < 7 + syntaxCheckerOptions.getCsvCreatorCustomizer().onDrawHeader().size(); i++) {
                                filler.append(formatCsvField(""));
                            }
                            // The "true" row is written whenever compile returns normally, whether
                            // or not error rows were written for this program during the compile.
                            alreadyPgmNamesLogged.add(pgmName);
                            writer.write(
                                    formatCsvField(rpgSource.toPath()) +
                                            formatCsvField("true") +
                                            formatCsvField(pgmName) +
                                            filler +
                                            formatCsvField(JARIKO_VERSION.getRevision()) +
                                            formatCsvField(totalProgramsToCheck) +
                                            formatCsvField(alreadyPgmNamesLogged.size()) +
                                            "\n");
                        } catch (Exception e) {
                            // If the callbacks already wrote rows for this name, the exception
                            // adds nothing; otherwise exactly one synthetic row records it.
                            if (!alreadyPgmNamesLogged.contains(pgmName)) {
                                alreadyPgmNamesLogged.add(pgmName);
                                ErrorEvent errorEvent = createUnhandledError(e, compilingProgram);
                                handleErrorEvent(compilingProgram, writer, errorEvent, totalProgramsToCheck, alreadyPgmNamesLogged.size());
                                LOGGER.debug("Checking failed", e);
                            }
                        }
                    } else {
                        LOGGER.debug(pgmName + " already checked");
                    }
                }
            }
            // Anything still here was found by getProgramsToCheck but never reached by the main
            // loop.
            if (!programsToCheck.isEmpty()) {
                LOGGER.error("This programs are not logged: {}", programsToCheck);
            }
            writer.close();
            callback.onEnd();
        } catch (IOException e) {
            // I/O failures from creating or writing the log surface as KokosException.
            throw new KokosException(e);
        }
    }

    /**
     * Calculate the list of programs to consider
     * @param srcDirs The list of directories to search
     * @param filenameFilter Filename filter to get programs to consider
     * @return The list of programs to consider
     */
    private Set<File> getProgramsToCheck(List<File> srcDirs, FilenameFilter filenameFilter) {
        LOGGER.info("Getting programs to check");

        // Files from every directory are collected into one set, so the total count covers all
        // JASRC folders; listFiles is not null-checked here either.
        Set<File> programs = srcDirs
                .stream()
                .flatMap(dir -> Arrays.stream(dir.listFiles(filenameFilter)))
                .filter(file -> !file.isDirectory())
                .collect(Collectors.toSet());

        LOGGER.info("Programs to check: {}", programs);
        return programs;
    }

    private ErrorEvent createUnhandledError(Exception e, AtomicReference<ProgramDefinition> programDefinition) {
        Point defPoint = new Point(1, 0);
        Position defPosition = new Position(defPoint, defPoint);
        SourceReference sourceReference = new SourceReference(SourceReferenceType.Program,
                programDefinition.get().getName(),
                1, defPosition);
        return new ErrorEvent(e, ErrorEventSource.Parser, 0, sourceReference);
    }

    /**
     * Ten fixed columns, then one per customizer header, then three trailing ones;
     * handleErrorEvent and the "true" row must emit fields in this same order.
     */
    private void writeHeader(Writer writer) throws IOException {
        writer.write(
                formatCsvField("Program path") +
                        formatCsvField("Passed") +
                        formatCsvField("Source Id") +
                        formatCsvField("Source type") +
                        formatCsvField("Start line") +
                        formatCsvField("Start col") +
                        formatCsvField("End line") +
                        formatCsvField("End col") +
                        formatCsvField("Fragment") +
                        formatCsvField("Message") +
                        getOtherHeaderFields() +
                        formatCsvField("JarikoRevision") +
                        formatCsvField("Programs to check") +
                        formatCsvField("Programs checked") +
                        "\n");
    }

    private String getOtherHeaderFields() {
        StringBuilder sb = new StringBuilder();
        syntaxCheckerOptions.getCsvCreatorCustomizer().onDrawHeader().forEach(header -> sb.append(formatCsvField(header)));
        return sb.toString();
    }

    /** Removes the position info from the error message */
    static String removePositionFromError(Throwable t) {
        // String.valueOf turns a null message into "null" so the regex replacement never sees
        // null.
        return String.valueOf(t.getMessage()).replaceAll(AT_POSITION_REGEXP, "");
    }

    /**
     * checkingProgram is the total number of programs to check and checkedProgram the count of
     * programs logged so far.
     */
    private void handleErrorEvent(AtomicReference<ProgramDefinition> compilingProgram,
                                  FileWriter writer,
                                  ErrorEvent errorEvent,
                                  int checkingProgram,
                                  int checkedProgram) throws IOException {
        String errorMessage = removePositionFromError(errorEvent.getError());
        String fileName = compilingProgram.get().getPath().toFile().getName();
        // An empty source id falls back to the program file name without its extension, so
        // "PGM1.rpgle" logs "PGM1".
        String sourceId = Objects.requireNonNull(errorEvent.getSourceReference()).getSourceId().isEmpty() ?
                fileName.substring(0, fileName.lastIndexOf(".")) :
                errorEvent.getSourceReference().getSourceId();
        SourceReferenceType type = errorEvent.getSourceReference().getSourceReferenceType();
        String programPath = compilingProgram.get().getPath().toString();
        Position errorPosition = errorEvent.getSourceReference().getPosition();
        writer.write(
                formatCsvField(programPath) +
                        formatCsvField("false") +
                        formatCsvField(sourceId) +
                        formatCsvField(type) +
                        formatCsvField(Objects.requireNonNull(errorPosition).getStart().getLine()) +
                        formatCsvField(errorPosition.getStart().getColumn()) +
                        formatCsvField(errorPosition.getEnd().getLine()) +
                        formatCsvField(errorPosition.getEnd().getColumn()) +
                        formatCsvField(errorEvent.getFragment()) +
                        formatCsvField(errorMessage) +
                        getOtherRowFields(errorEvent) +
                        formatCsvField(JARIKO_VERSION.getRevision()) +
                        formatCsvField(checkingProgram) +
                        formatCsvField(checkedProgram) +
                        "\n");
    }

    private String getOtherRowFields(ErrorEvent errorEvent) {
        StringBuilder sb = new StringBuilder();
        // The customizer must return as many fields per row as onDrawHeader returns headers, or
        // columns shift.
        syntaxCheckerOptions.getCsvCreatorCustomizer().onDrawRow(errorEvent).forEach(field -> sb.append(formatCsvField(field)));
        return sb.toString();
    }

    /**
     * The separator is appended after every field, including the last, so each line ends with a
     * separator before the newline.
     */
    private String formatCsvField(Object field) {
        return syntaxCheckerOptions.getCsvSep().getFormatter().apply(field) + syntaxCheckerOptions.getCsvSep().getCharacter();
    }

    private ReloadConfig createReloadConfig(List<File> sourceDirs, Map<String, Optional<File>> cache) {
        // No database connections are configured; file metadata comes only from the resolver
        // function below.
        List<ConnectionConfig> configs = List.of();
        return new ReloadConfig(new DBNativeAccessConfig(configs), dbfile -> {
            // computeIfAbsent caches the lookup per database file name, including misses.
            Optional<File> found = cache
                    .computeIfAbsent(dbfile, key -> findMetadata(sourceDirs, key));
            if (found.isPresent()) {
                // The metadata file is parsed on every request; only its location is cached.
                try (InputStream in = new FileInputStream(found.get())) {
                    return FileMetadata.createInstance(in);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                // A missing metadata file aborts that file's resolution with an unchecked
                // exception thrown inside the compiler.
                throw new RuntimeException("Cannot file metatada for: " + dbfile);
            }
        });
    }

    /**
     * Returns the first file in any existing RELOAD_METADATA folder whose name, with ".json"
     * removed, equals the database file name ignoring case, so "custfile.json" matches "CUSTFILE".
     * Search order follows sourceDirs, then listFiles order within each folder.
     */
    static Optional<File> findMetadata(List<File> sourceDirs, String dbfile) {
        return sourceDirs.stream()
                .map(file -> new File(file, "RELOAD_METADATA"))
                .filter(File::exists)
                .flatMap(dir -> Arrays.stream(Objects.requireNonNull(dir.listFiles())))
                .filter(file -> file.getName().replace(".json", "").equalsIgnoreCase(dbfile)).findFirst();
    }
}
