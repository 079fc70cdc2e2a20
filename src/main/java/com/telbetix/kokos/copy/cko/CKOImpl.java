/*
 * Checks whether programs, display files, database files or libraries exist, and scans for
 * matching names, by delegating to a LibraryFinder built from each call's execution context.
 * verify dispatches on object type: programs and display files are matched by source-file
 * extension, and files by member lookup with a database fallback. scanPosition stores its matches
 * in lastScan, and scanNext walks that list. So scanPosition must run first on the same instance,
 * or scanNext finds nothing. The connection-config supplier is handed to SqlConnectionFactory as
 * it stands, so it should be set before a file lookup reaches the database fallback.
 */
package com.telbetix.kokos.copy.cko;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.sql.SQLDBMManager;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.util.LibraryFinder;
import com.telbetix.kokos.util.SqlConnectionFactory;
import com.telbetix.kokos.util.TempTableManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class CKOImpl implements CKO {

    /**
     * When a caller passes this value, the finder's search methods without a library argument are
     * used instead of checking one named library.
     */
    public final static String STANDARD_LIBRARY = "*LIBL";
    public final static String[] EXTENSIONS_PGM = {".rpgle", ".sqlrpgle"};
    public final static String EXTENSION_DSPF = ".dspf";
    public final static String[] EXTENSIONS_DSPF = {EXTENSION_DSPF};

    /**
     * Replaced by every successful scanPosition and starts empty, so scanNext returns empty until
     * a scan has run.
     */
    private List<String> lastScan = new ArrayList<>();
    /**
     * Stays null until setConnectionConfigsSupplier is called.
     */
    private Supplier<List<ConnectionConfig>> connectionConfigsSupplier = null;

    public void setConnectionConfigsSupplier(Supplier<List<ConnectionConfig>> connectionConfigsSupplier) {
        this.connectionConfigsSupplier = connectionConfigsSupplier;
    }

    @Override
    public CKOVerifyResult verify(String library, String object, String member, CKOObjectType objectType, ExecutionContext runner) {
        // A fresh finder is built per call and stored in the returned result.
        LibraryFinder finder = new LibraryFinder(runner);

        try {
            return switch (objectType) {
                case Program -> verifyProgram(library, object, finder);
                case DSPF -> verifyDSPF(library, object, finder);
                case File -> verifyFile(library, object, member, finder,
                        runner
                );
                case Lib -> verifyLib(object, finder);
            };
        } catch (Exception e) {
            // Checked exceptions from the lookups, such as IOException or SQL errors, are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean scanPosition(String library, String libraryPosition, CKOObjectType objectType, ExecutionContext runner) {
        LibraryFinder finder = new LibraryFinder(runner);
        // A null library throws NullPointerException here.
        boolean standardLib = library.equals(STANDARD_LIBRARY);

        try {
            // DSPF and Lib throw UnsupportedOperationException, which is not caught below. Because
            // the throw happens before the assignment, lastScan keeps its previous contents.
            this.lastScan = switch (objectType) {
                case Program ->
                        standardLib ? finder.searchMatchingByExtensions(libraryPosition, EXTENSIONS_PGM) : finder.searchMatchingByExtensions(library, libraryPosition, EXTENSIONS_PGM);
                case File ->
                        standardLib ? finder.searchMatchingFolders(libraryPosition) : finder.searchMatchingFolders(library, libraryPosition);
                case DSPF, Lib ->
                        throw new UnsupportedOperationException("Scan not supported for object type: " + objectType);
            };

            // Always true when reached; failures surface only as exceptions.
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Optional<String> scanNext(String library, String libraryPosition, CKOObjectType objectType, ExecutionContext runner) {
        // Only libraryPosition and lastScan are used. Each element is tested in order: an exact
        // match acts as a cursor and yields the following element, otherwise the first glob match
        // is returned. For example, with lastScan [A, B, C], position "B" returns C, "C" returns
        // empty, and "*" returns A.
        PathMatcher matcher = LibraryFinder.getGlobMatcher(libraryPosition);
        for (int i = 0; i < this.lastScan.size(); i++) {
            var lastValue= this.lastScan.get(i);
            if (lastValue.equals(libraryPosition)) {
                try {
                    // For the last element, i + 1 is past the end, so the caught
                    // IndexOutOfBoundsException turns that into an empty result.
                    var nextValue= this.lastScan.get(i + 1);
                    return Optional.of(nextValue);
                } catch (IndexOutOfBoundsException e) {
                    return Optional.empty();
                }
            } else if (matcher.matches(Path.of(lastValue))) {
                return Optional.of(lastValue);
            }
        }

        return Optional.empty();
    }

    CKOVerifyResult verifyProgram(String library, String program, LibraryFinder finder)
            throws IOException {
        return verifyByFileExtensions(library, program, EXTENSIONS_PGM, finder);
    }


    CKOVerifyResult verifyDSPF(String library, String displayFileName, LibraryFinder finder)
            throws IOException {
        return verifyByFileExtensions(library, displayFileName, EXTENSIONS_DSPF, finder);
    }

    /**
     * fileFormat is the member name. A blank library skips both the member lookup and the database
     * fallback, so the result is not found.
     */
    CKOVerifyResult verifyFile(String library, String fileName, String fileFormat, LibraryFinder finder, ExecutionContext runner)
            throws Exception {
        Optional<String> foundLib = Optional.empty();
        if (library.equals(STANDARD_LIBRARY)) {
            foundLib = finder.searchLibraryByFileMember(fileName, fileFormat);
        } else if (!library.isBlank() && finder.isInLibraryByFileMember(library, fileName, fileFormat)) {
            foundLib = Optional.of(library);
        }

        // The database fallback runs only for a named library with no member requested.
        if (foundLib.isEmpty() && !library.isBlank() && fileFormat.isBlank()) {
            if (library.equals("QTEMP")) {
                SQLDBMManager dbManager = SqlConnectionFactory.currentManagerOrNull(fileName, runner, this.connectionConfigsSupplier);

                // Without a manager, foundLib stays empty.
                if (dbManager != null) {
                    boolean exist = new TempTableManager(dbManager).tableExists(fileName);

                    foundLib = exist ? Optional.of(library) : Optional.empty();
                }
            } else {
                Connection connection = currentConnection(fileName, runner);

                if (connection != null) {
                    DatabaseMetaData metaData = connection.getMetaData();

                    // A null schema makes getTables search every schema, so the found library is
                    // whichever schema the first row reports.
                    if (library.equals(STANDARD_LIBRARY)) {
                        foundLib = Optional.ofNullable(getTableScheme(metaData, null, fileName));
                    } else {
                        foundLib = Optional.ofNullable(getTableScheme(metaData, library, fileName));
                    }
                }
            }
        }

        // The result's member is the requested fileFormat, not the file name.
        return foundLib
                .map(s -> new CKOVerifyResult(true, s, fileFormat, finder))
                .orElseGet(() -> CKOVerifyResult.notFound(finder));

    }


    CKOVerifyResult verifyLib(String library,
                              LibraryFinder finder) {
        if (!finder.exist(library)) {
            // Unlike the other not-found results, this one carries a null finder.
            return CKOVerifyResult.notFound();
        } else {
            String libraryAction = finder.whichLibraryRepo(library);
            // The library field holds the repository reported by whichLibraryRepo, or an empty
            // string when that is null.
            return new CKOVerifyResult(true, libraryAction != null ? libraryAction : "", "", finder
            );
        }
    }

    CKOVerifyResult verifyByFileExtensions(String library, String objectName, String[] extensions, LibraryFinder finder) throws
            IOException {
        Optional<String> foundLib = Optional.empty();
        if (library.equals(STANDARD_LIBRARY)) {
            foundLib = finder.searchLibraryByExtensions(objectName, extensions);
        } else if (!library.isBlank() && finder.isInLibraryByExtensions(library, objectName, extensions)) {
            foundLib = Optional.of(library);
        }

        // The result's member is the object name that was looked up.
        return foundLib
                .map(s -> new CKOVerifyResult(true, s, objectName, finder))
                .orElseGet(() -> CKOVerifyResult.notFound(finder));
    }

    private Connection currentConnection(String tableName, ExecutionContext runner) throws Exception {
        return SqlConnectionFactory.currentConnectionOrNull(tableName, runner, this.connectionConfigsSupplier);
    }

    private String getTableScheme(DatabaseMetaData metaData, String schema, String tableName) throws SQLException {
        // Matches tables and views and uses only the first row. Try-with-resources closes the
        // result set.
        try (ResultSet tables = metaData.getTables(null, schema, tableName, new String[]{"TABLE", "VIEW"})) {
            if (tables.next()) {
                return tables.getString("TABLE_SCHEM");
            }
        }
        return null;
    }
}
