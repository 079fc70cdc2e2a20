/*
 * Runs the SQLD functions on a JDBC database picked per table: execute clears £SQLD35, dispatches
 * on the trimmed £SQLD_FUNFU and returns the updated parameters. Connection, cursor, column names,
 * record format and configuration are instance fields kept between calls, so OPEN must run first
 * to set up what POS, RETREC, NXTREC, RETINT, WRITE and EXEC use. Any exception sets £SQLD35 true
 * and £SQLDCOD to -1 and closes an open connection, while pos and the read functions set £SQLDCOD
 * to 0 on a row and 100 at end of data.
 */
package com.telbetix.kokos.program;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.configuration.TableConfigurationManager;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverterArgs;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Esegue le funzioni della copy SQLD (OPEN, POS, RETREC, NXTREC,
 *              RETINT, EXEC, CLOSE, WRITE) su una connessione JDBC configurata
 *              per la tabella indicata.
 */
@DocsDopedCopy(
        copy = "SQLD",
        changed = true,
        description = "Executes SQL operations (OPEN, NXTREC, CLOSE, RETINT, EXEC, WRITE, POS, RETREC) on JDBC, MongoDB, or InfluxDB sources. Supports multiple record formats and manages connections and cursors for each protocol. The £SQLD_FUNFU parameter determines the main function, while £SQLD_FUNME specifies the method/format for some functions. Not all combinations are valid; see parameter documentation for details.",
        params = {
                @DocsDopedCopy.Param(
                        name = "£SQLD_FUNFU",
                        mandatory = true,
                        description = "Function to execute. Determines the main operation. Some functions require or allow specific values for £SQLD_FUNME:\n- OPEN: £SQLD_FUNME is ignored.\n- NXTREC: £SQLD_FUNME specifies the record format (MAT, CSV, G18).\n- CLOSE: £SQLD_FUNME is ignored.\n- RETINT: £SQLD_FUNME can be MAT2 to return metadata in matrix format.\n- EXEC: £SQLD_FUNME is ignored.\n- WRITE: £SQLD_FUNME can be GRID to write in grid format.\n- POS: £SQLD_FUNME must be NEXT.\n- RETREC: £SQLD_FUNME specifies the record format (MAT, CSV, G18).",
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(value = "OPEN", description = "Open a connection and prepare for data access"),
                                @DocsDopedCopy.ParamValue(value = "NXTREC", description = "Read the next record (format via £SQLD_FUNME)"),
                                @DocsDopedCopy.ParamValue(value = "CLOSE", description = "Close the connection"),
                                @DocsDopedCopy.ParamValue(value = "RETINT", description = "Return metadata information (format via £SQLD_FUNME)"),
                                @DocsDopedCopy.ParamValue(value = "EXEC", description = "Execute a SQL statement"),
                                @DocsDopedCopy.ParamValue(value = "WRITE", description = "Write data (format via £SQLD_FUNME)"),
                                @DocsDopedCopy.ParamValue(value = "POS", description = "Move cursor position (method via £SQLD_FUNME)"),
                                @DocsDopedCopy.ParamValue(value = "RETREC", description = "Return current record (format via £SQLD_FUNME)")
                        },
                        type = DocsDopedCopy.Param.Type.Enum
                ),
                @DocsDopedCopy.Param(
                        name = "£SQLD_FUNME",
                        mandatory = false,
                        description = "Method/format for the function. Only meaningful for certain £SQLD_FUNFU values:\n- For NXTREC and RETREC: MAT, CSV, G18 (record format)\n- For RETINT: MAT2 (matrix metadata)\n- For WRITE: GRID (grid output)\n- For POS: NEXT (move to next record)\nIgnored for OPEN, CLOSE, EXEC.",
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(value = "MAT", description = "Matrix format (NXTREC, RETREC)"),
                                @DocsDopedCopy.ParamValue(value = "CSV", description = "CSV format (NXTREC, RETREC)"),
                                @DocsDopedCopy.ParamValue(value = "G18", description = "G18 format (NXTREC, RETREC)"),
                                @DocsDopedCopy.ParamValue(value = "GRID", description = "Grid output (WRITE)"),
                                @DocsDopedCopy.ParamValue(value = "NEXT", description = "Next record (POS)"),
                                @DocsDopedCopy.ParamValue(value = "MAT2", description = "Matrix format 2 (RETINT)")
                        },
                        type = DocsDopedCopy.Param.Type.Enum
                ),
                @DocsDopedCopy.Param(
                        name = "£SQLDTable",
                        mandatory = true,
                        description = "Table or collection name to operate on"
                ),
                @DocsDopedCopy.Param(
                        name = "£SQLDString",
                        mandatory = false,
                        description = "SQL query string or MongoDB/InfluxDB query"
                )
        }
)
public class Bua3SQLD01  extends KokosProgram {

    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3SQLD01.class.getName());

    // Whole-word, case-insensitive match anywhere in the statement; e.g. 'delete from T' matches,
    // but 'SELECT UPDATED FROM T' does not, since \b needs a boundary right after UPDATE.
    private static final String UPDATE_DB_OPERATION_PATTERN = "(?i)\\b(INSERT|UPDATE|DELETE)\\b";

    // Compared case-sensitively with the trimmed £SQLD_FUNFU in execute and with the trimmed
    // £SQLD_FUNME elsewhere, so lower-case codes do not match.
    public static final String OPEN = "OPEN";
    public static final String NXTREC = "NXTREC";
    public static final String CLOSE = "CLOSE";
    public static final String RETINT = "RETINT";
    public static final String EXEC = "EXEC";
    public static final String WRITE = "WRITE";
    public static final String POS = "POS";
    public static final String RETREC = "RETREC";
    public static final String MAT2 = "MAT2";
    public static final String NEXT = "NEXT";
    public static final String G18 = "G18";
    public static final String CSV = "CSV";
    public static final String MAT = "MAT";
    public static final String GRID = "GRID";

    // Chosen by the context-aware open, and used by the other open only when it has to create a
    // connection.
    private ConnectionConfig connectionConfig;

    // read puts the separator only between consecutive values, never before the first or after the
    // last.
    private enum RecordFormat {
        CSV(";"),
        G18(" "),
        MAT("|");

        final String separator;

        RecordFormat(String separator) {this.separator = separator;}
    }

    // Replaced by defineRecordFormat on each RETREC or NXTREC, and stays MAT until the first of
    // those.
    private RecordFormat recordFormat = RecordFormat.MAT;
    // Null means not connected; open creates a connection only then, so a second OPEN reuses it,
    // and close or the error path reset it to null.
    private Connection connection = null;
    // Cursor of the last OPEN that ran a query; open nulls it first, so after an OPEN of an
    // INSERT, UPDATE or DELETE it stays null.
    private ResultSet rs;
    // A new list per OPEN, filled from the cursor metadata; read uses its size as the column
    // count.
    private List<String> columnNames;

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> paramsMap, ExecutionContext context) throws Exception {

        // The entry wraps paramsMap so that fields inside data structures such as £SQLD_ERROR can
        // be set by name; its parameters are returned at the end.
        RpgProgramHelper rpgProgramHelper = this.getRpgProgramHelper("B£SQLD01");
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(paramsMap);

        // £SQLD35 is cleared before dispatch so that a successful call reports false unless its
        // function sets it, as POS does at end of data.
        try {
            // Settaggio dello stato di ERROR a FALSE
            programEntry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getFALSE());

            // Valore della funzione da eseguire (ad esempio: "OPEN", "CLOSE", "NXTREC", ecc.)
            String function = programEntry.getValue("£SQLD_FUNFU").asString().getValue().trim();

            // Esecuzione della funzione in base al valore di 'function'
            switch (function) {
                case OPEN -> {
                    // Apertura della connessione e lettura del metadata del record
                    open(programEntry, context);
                }
                case POS -> {
                    // Posizionamento del cursore
                    pos(programEntry);
                }
                case RETREC -> {
                    // Definizione del formato del record e lettura dei dati
                    defineRecordFormat(programEntry);
                    // RETREC reads the current row without moving the cursor, so POS NEXT or
                    // NXTREC must already have put the cursor on a row.
                    read(programEntry);
                }
                case NXTREC -> {
                    // Definizione del formato del record e lettura del prossimo record
                    defineRecordFormat(programEntry);
                    readNext(programEntry);
                }
                case RETINT -> {
                    // Vengono restituiti i dati di intestazione
                    retInt(programEntry);
                }
                case EXEC -> {
                    // Esegue un'operazione sul database (ad esempio UPDATE o INSERT)
                    exec(programEntry);
                }
                case CLOSE -> {
                    // Chiusura della connessione
                    close();
                }
                case WRITE -> {
                    // Scrive in output le colonne della griglia
                    write(programEntry);
                }
                default -> {
                    // Se la funzione non è riconosciuta, lancia un'eccezione
                    throw new Exception("Function not handled");
                }
            }
        }
        // Gestione delle eccezioni
        catch (Exception e) {
            // Logga l'errore
            LOGGER.error(e.getMessage(), e);

            // Settaggio dello stato di errore a TRUE
            programEntry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getTRUE());
            // -1 keeps failures apart from the 0 and 100 set by pos, read and readNext.
            programEntry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(-1));

            // Chiudi la connessione in caso di errore
            if (connection != null) {
                // The next call then finds no connection, so OPEN has to run again; a SQLException
                // from this close leaves execute.
                connection.close();
                connection = null;
            }
        }

        // Restituisce il set dei parametri aggiornato
        return programEntry.getParams();
    }

    // Anything other than CSV or G18 selects MAT, including a blank value or a lower-case 'csv'.
    private void defineRecordFormat(RpgProgramHelper.ProgramEntry programEntry) {
        String method = programEntry.getValue("£SQLD_FUNME").asString().getValue().trim();
        switch (method) {
            case CSV:
                recordFormat = RecordFormat.CSV;
                break;
            case G18:
                recordFormat = RecordFormat.G18;
                break;
            default:
                recordFormat = RecordFormat.MAT;
                break;
        }
    }

    // Reloads the configurations from the application libraries and data sources on every OPEN,
    // picks one for the table, starts a new column list, then delegates.
    private void open(RpgProgramHelper.ProgramEntry programEntry, ExecutionContext context) throws Exception {
        String table = programEntry.getValue("£SQLDTable").asString().getValue().trim();

        List<ConnectionConfig> reloadConnectionConfigs = TableConfigurationManager.load(
            context.getApp().getLibraries(),
            context.getApp().getDataSources());

        // Recupero della configurazione della connessione
        for (ConnectionConfig config : reloadConnectionConfigs) {
            // The first match in list order wins: with entries [*, ORDERS] and table ORDERS, '*'
            // is chosen because it comes first.
            if ("*".equalsIgnoreCase(config.getFileName()) || table.equalsIgnoreCase(config.getFileName())) {
                connectionConfig = config;
                break;
            }
        }

        // Verifica se la configurazione della connessione esiste
        if (connectionConfig == null) {
            throw new Exception("Configuration for table " + table + " not found");
        }

        columnNames = new ArrayList<>();

        open(programEntry);
    }

    // Connects if needed and, unless the statement in £SQLDString is a write, runs it as a query
    // and records its column names.
    private void open(RpgProgramHelper.ProgramEntry programEntry) throws Exception {
        rs = null;
        // Verifica se la connessione non è ancora aperta
        if (connection == null) {

            // Carica il driver JDBC
            Class.forName(connectionConfig.getDriver());

            // Keys and values go through String.valueOf; if two keys become the same string, the
            // merge keeps the later one, e.g. an Integer 1 and a String "1".
            Properties prop = connectionConfig.getProperties().entrySet().stream()
                .collect(
                    Collectors.toMap(
                        e -> String.valueOf(e.getKey()),
                        e -> String.valueOf(e.getValue()),
                        (prev, next) -> next, Properties::new
                    ));

            // Verifica se il nome utente non è vuoto
            if (!connectionConfig.getUser().isBlank()) {
                // These are put after the copy, so they replace any user and password from the
                // properties; with a blank user, only the copied properties reach the driver.
                prop.put("user", connectionConfig.getUser());
                prop.put("password", connectionConfig.getPassword());
            }

            // Crea la connessione al database
            connection = DriverManager.getConnection(connectionConfig.getUrl(), prop);
        }

        // Per le query di lettura si apre il cursore e si leggono i nomi delle colonne
        String sql = programEntry.getValue("£SQLDString").asString().getValue().trim();
        // An INSERT, UPDATE or DELETE opens only the connection; such statements run through EXEC.
        if (!Pattern.compile(UPDATE_DB_OPERATION_PATTERN).matcher(sql).find()) {
            // The cursor starts before the first row, so nothing can be read until POS NEXT or
            // NXTREC advances it.
            rs = connection.createStatement().executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();

            // JDBC columns are 1-based, hence i + 1.
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                columnNames.add(rsmd.getColumnName(i + 1));
            }
        }
    }

    // Only MAT2 writes output: one 100-character block per column, concatenated into £SQLDString,
    // which is empty when there are no columns; other methods leave £SQLDString unchanged.
    private void retInt(RpgProgramHelper.ProgramEntry programEntry) {
        String method = programEntry.getValue("£SQLD_FUNME").asString().getValue().trim();
        if (method.equals(MAT2)) {
            StringBuilder value = new StringBuilder();
            for (String name : columnNames) {
                StringBuilder builder = new StringBuilder();

                // The name fills a 10-character field, padded or cut, then a 30-character one;
                // CODE gives CODE plus 6 spaces, then CODE plus 26 spaces.
                if (name.length() < 10) {
                    // A new char array of n elements holds only '\0', so replace yields n spaces.
                    builder.append(name).append(new String(new char[10 - name.length()]).replace('\0', ' '));
                } else {
                    builder.append(name, 0, 10);
                }

                if (name.length() < 30) {
                    builder.append(name).append(new String(new char[30 - name.length()]).replace('\0', ' '));
                } else {
                    builder.append(name, 0, 30);
                }

                // 20 spaces and 'O' bring the block to 61 characters, and the final pad of 39
                // makes 100; two columns give 200.
                builder.append(new String(new char[20]).replace('\0', ' '));
                builder.append("O");
                builder.append(new String(new char[100 - builder.toString().length()]).replace('\0', ' '));
                value.append(builder);
            }
            programEntry.setValue("£SQLDString", new StringValue(value.toString(), false));
        }
    }

    // Only NEXT is handled: £SQLDCOD is 0 when the cursor reaches a row, and 100 with £SQLD35 true
    // past the last row; other methods throw and execute reports -1.
    private void pos(RpgProgramHelper.ProgramEntry programEntry) throws Exception {
        String method = programEntry.getValue("£SQLD_FUNME").asString().getValue().trim();
        if (method.equals(NEXT)) {
            if (rs.next()) {
                programEntry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(0));
            }
            else {
                programEntry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(100));
                programEntry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getTRUE());
            }
        }
        else {
            throw new Exception("£SQLD POD " + method + " not implemented yet");
        }
    }

    // At end of data £SQLDCOD is 100 and £SQLDString is blanked, but £SQLD35 stays false, unlike
    // with POS NEXT.
    private void readNext(RpgProgramHelper.ProgramEntry programEntry) throws Exception {
        programEntry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(0));
        if (rs.next()) {
            read(programEntry);
        }
        else {
            programEntry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(100));
            programEntry.setValue("£SQLDString", new StringValue("", false));
        }
    }

    // Each value is trimmed and SQL NULL becomes empty text; e.g. 'A ', NULL, '7' give A;;7 in
    // CSV, A  7 in G18 and A||7 in MAT.
    private void read(RpgProgramHelper.ProgramEntry programEntry) throws Exception {
        StringBuilder value = new StringBuilder(rs.getString(1) != null ? rs.getString(1).trim() : "");
        // Covers columns 2 to the size of columnNames, which was filled from this cursor's
        // metadata at OPEN.
        for (int i = 2; i < columnNames.size() + 1; i++) {
            String v = rs.getString(i) != null ? rs.getString(i).trim() : "";
            value.append(recordFormat.separator).append(v);
        }
        programEntry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(0));
        programEntry.setValue("£SQLDString", new StringValue(value.toString(), false));
    }

    // A SQLException from the driver is ignored and the field is still reset, so the next OPEN
    // builds a new connection.
    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException ignored) {
            }
            this.connection = null;
        }
    }

    // Runs £SQLDString with executeUpdate on the connection from OPEN; try-with-resources closes
    // the Statement, the row count is dropped and £SQLDCOD is not set. With no connection the call
    // throws and execute reports it.
    private void exec(RpgProgramHelper.ProgramEntry programEntry) throws Exception {
        try (Statement statement = connection.createStatement()) {
            String sql = programEntry.getValue("£SQLDString").asString().getValue().trim();
            statement.executeUpdate(sql);
        }
    }

    // With GRID, prints one column definition per name, using the name as both identifier and
    // title with default settings, and maps the name to fresh cell settings in the jax context;
    // other methods do nothing.
    private void write(RpgProgramHelper.ProgramEntry programEntry) throws Exception {
        String method = programEntry.getValue("£SQLD_FUNME").asString().getValue().trim();
        if (method.equals(GRID)) {
            for (String columnName : this.columnNames) {
                var args = new LegacyTelbetixCellConverterArgs();
                getTelbetixDataStructurePrinter().printTelbetixDataColumn(getOut(),
                    LegacyTelbetixColumnConverter.convert(columnName, columnName, new LegacyTelbetixColumnConverterArgs()));
                getJaxContext().getCellArgsMap().put(columnName, args);
            }
        }
    }
}
