/*
 * Runs table-driven data access for a program caller, dispatching each call by the £SQLD_FUNFU
 * parameter to a JDBC database, a MongoDB collection or an InfluxDB HTTP endpoint. OPEN picks a
 * connection configuration whose file name matches the table or is "*", and sets the protocol from
 * the URL prefix. OPEN also opens the cursor and collects column names; those names drive how
 * NXTREC and RETREC join fields into £SQLDString and how RETINT and WRITE describe the columns.
 * Connection, cursor, cached rows and record format live in instance fields, so calls on one
 * instance must come in order: OPEN first, then reads, then CLOSE. Every failure is caught in
 * execute and reported through the £SQLD_ERROR fields rather than thrown.
 */
package com.telbetix.kokos.program;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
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

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles operations for SQLD protocol: It supports
 * INSERT, UPDATE, DELETE, OPEN, FETCH, CLOSE operations for JDBC protocol,
 * operations Find for MongoDB, operation POST for InfluxDB.
 * The base entry point function is "execute".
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
                        type = DocsDopedCopy.Param.Type.Enum,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(value = "OPEN", description = "Open a connection and prepare for data access"),
                                @DocsDopedCopy.ParamValue(value = "NXTREC", description = "Read the next record (format via £SQLD_FUNME)"),
                                @DocsDopedCopy.ParamValue(value = "CLOSE", description = "Close the connection"),
                                @DocsDopedCopy.ParamValue(value = "RETINT", description = "Return metadata information (format via £SQLD_FUNME)"),
                                @DocsDopedCopy.ParamValue(value = "EXEC", description = "Execute a SQL statement"),
                                @DocsDopedCopy.ParamValue(value = "WRITE", description = "Write data (format via £SQLD_FUNME)"),
                                @DocsDopedCopy.ParamValue(value = "POS", description = "Move cursor position (method via £SQLD_FUNME)"),
                                @DocsDopedCopy.ParamValue(value = "RETREC", description = "Return current record (format via £SQLD_FUNME)")
                        }
                ),
                @DocsDopedCopy.Param(
                        name = "£SQLD_FUNME",
                        mandatory = false,
                        description = "Method/format for the function. Only meaningful for certain £SQLD_FUNFU values:\n- For NXTREC and RETREC: MAT, CSV, G18 (record format)\n- For RETINT: MAT2 (matrix metadata)\n- For WRITE: GRID (grid output)\n- For POS: NEXT (move to next record)\nIgnored for OPEN, CLOSE, EXEC.",
                        type = DocsDopedCopy.Param.Type.Enum,
                        allowedValues = {
                                @DocsDopedCopy.ParamValue(value = "MAT", description = "Matrix format (NXTREC, RETREC)"),
                                @DocsDopedCopy.ParamValue(value = "CSV", description = "CSV format (NXTREC, RETREC)"),
                                @DocsDopedCopy.ParamValue(value = "G18", description = "G18 format (NXTREC, RETREC)"),
                                @DocsDopedCopy.ParamValue(value = "GRID", description = "Grid output (WRITE)"),
                                @DocsDopedCopy.ParamValue(value = "NEXT", description = "Next record (POS)"),
                                @DocsDopedCopy.ParamValue(value = "MAT2", description = "Matrix format 2 (RETINT)")
                        }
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

    /**
     * Combines operations INSERT, UPDATE, DELETE
     */
    private static final String UPDATE_DB_OPERATION_PATTERN = "(?i)\\b(INSERT|UPDATE|DELETE)\\b";

    /**
     * Values for function parameter
     */
    public static final String OPEN = "OPEN";
    public static final String NXTREC = "NXTREC";
    public static final String CLOSE = "CLOSE";
    public static final String RETINT = "RETINT";
    public static final String EXEC = "EXEC";
    public static final String WRITE = "WRITE";
    public static final String POS = "POS";
    public static final String RETREC = "RETREC";
    /**
     * Values for method parameter
     */

    public static final String MAT2 = "MAT2";
    public static final String NEXT = "NEXT";
    public static final String G18 = "G18";
    public static final String CSV = "CSV";
    public static final String MAT = "MAT";
    public static final String GRID = "GRID";

    private ConnectionConfig connectionConfig;

    /**
     * This enum holds the values for different types of libraries protocol
     */
    private enum DBProtocol {JDBC, MONGO, INFLUX}

    /**
     * This enum holds the values for the different types of record formats
     */
    private enum RecordFormat {
        /**
         * Separators placed between fields of one record: for values A and B the record reads
         * "A;B" for CSV, "A B" for G18 and "A|B" for MAT.
         */
        CSV(";"), G18(" "), MAT("|");
        final String separator;

        RecordFormat(String separator) {
            this.separator = separator;
        }
    }

    // Defaults in force before any OPEN: JDBC protocol and the pipe-separated MAT format.
    private DBProtocol dbProtocol = DBProtocol.JDBC;
    private RecordFormat recordFormat = RecordFormat.MAT;
    // Opened lazily by the JDBC open and reused by later OPENs on this instance; set back to null
    // by CLOSE and by the error handler, so the next OPEN reconnects.
    private Connection connection = null;
    // Cursor of the last JDBC OPEN; it is null when that statement matched the
    // INSERT/UPDATE/DELETE pattern.
    private ResultSet rs;
    // Replaced with a new list on each OPEN. JDBC fills it from the result set metadata and
    // MongoDB from the keys of the first document; InfluxDB leaves it empty.
    private List<String> columnNames;
    private MongoClient mongoClient;
    private MongoCursor<Document> mongoCursor;
    // First MongoDB document, read ahead during OPEN to learn the column names and handed out by
    // the next NXTREC before the cursor is read again.
    private Document firstDoc;
    // Null means the InfluxDB query has not yet been sent since the last OPEN; otherwise it holds
    // the row arrays of the first series.
    private JSONArray influxRows = null;
    // Index of the next cached InfluxDB row that NXTREC will return.
    private int influxRowCount;
    
    
    /**
     * Communicates with JDBC or MongoDB or InfluxDB in base of called function (SQLD program function defined in table and file)
     */
    @Override
    public java.util.LinkedHashMap<String, com.telbetix.rpgparser.interpreter.Value> execute (
            java.util.LinkedHashMap<String, com.telbetix.rpgparser.interpreter.Value> params,
            com.telbetix.kokos.sdk.model.ExecutionContext context) throws Exception {
        // The helper maps the raw parameter map onto the B£SQLD01 parameter layout, so fields such
        // as £SQLD_ERROR.£SQLD35 can be read and set by name.
        var programHelper = getRpgProgramHelper("B£SQLD01");
        var programEntry = programHelper.newProgramEntryByParams(params);
        // Initialize error data structure with *OFF
        try {
            // Resetting the flag at the start of each call means it reports only the outcome of
            // this call, not of an earlier one.
            programEntry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getFALSE());
            // The function name is trimmed and then compared case-sensitively, so "open" reaches
            // the default branch and fails.
            String function = programEntry.getValue("£SQLD_FUNFU").asString().getValue().trim();
            switch (function)
            {
                case OPEN: open(programEntry, context); break;
                // POS moves a JDBC cursor and has no MongoDB or InfluxDB counterpart; the thrown
                // exception ends up in the error handler below.
                case POS: if (dbProtocol.equals(DBProtocol.JDBC)) { pos(programEntry); } else { throw new Exception("£SQLD " + POS + " not supported for " + dbProtocol.name()); } break;
                // RETREC sets the format and then reads the row the cursor is already on, without
                // advancing it, so it repeats what the last NXTREC or POS reached.
                case RETREC: if (dbProtocol.equals(DBProtocol.JDBC)) { defineRecordFormat(programEntry); read(programEntry); } else { throw new Exception("£SQLD " + RETREC + " not supported for " + dbProtocol.name()); } break;
                // NXTREC first applies the format from £SQLD_FUNME, then reads from the protocol
                // chosen by the last OPEN.
                case NXTREC: defineRecordFormat(programEntry); if (dbProtocol.equals(DBProtocol.MONGO)) { readMongoDB(programEntry); }
                                                               else if (dbProtocol.equals(DBProtocol.INFLUX)) { readInflux(programEntry); }
                                                               else { readNext(programEntry); } break;
                case RETINT: retInt(programEntry); break;
                case EXEC: exec(programEntry); break;
                // CLOSE releases only the JDBC connection; the MongoDB client and cached InfluxDB
                // rows are left as they are.
                case CLOSE: close(); break;
                case WRITE: write(programEntry); break;
                // Any other function value, including an empty one, is reported as an error.
                default: throw new Exception("Function not handled");
            }
        } catch (Exception e) {
            // Exceptions are not rethrown: the caller sees £SQLD35 on and £SQLDCOD at -1. The open
            // JDBC connection and MongoDB client are closed here, so a new OPEN is required
            // afterwards.
            LOGGER.error(e.getMessage(), e);
            programEntry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getTRUE());
            programEntry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(-1L));
            if (connection != null) {
                connection.close();
                connection = null;
            }
            if (mongoClient != null) {
                mongoClient.close();
            }
        }
        // The parameter map, updated in place through the program entry, is what the caller gets
        // back.
        return programEntry.getParams();
    }
    /**
     * This method takes the record format from the parameter and sets the inner variable
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     */
    private void defineRecordFormat(RpgProgramHelper.ProgramEntry entry) {
        // Any method other than CSV or G18, blank included, selects MAT, so a read never fails
        // because of the format value.
        String method = entry.getValue("£SQLD_FUNME").asString().getValue().trim();
        switch (method)
        {
            case CSV: recordFormat = RecordFormat.CSV; break;
            case G18: recordFormat = RecordFormat.G18; break;
            default: recordFormat = RecordFormat.MAT; break;
        }
    }

    /**
     * Loads the connection configuration for the table and opens the connection for its protocol.
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     * @throws Exception
     */
    private void open(RpgProgramHelper.ProgramEntry entry, ExecutionContext context) throws Exception {
        // Configurations are reloaded from the application's libraries and data sources on every
        // OPEN. The first entry whose file name is "*" or equals the table name, ignoring case, is
        // taken. A "*" entry listed before a specific one therefore wins.
        String table = entry.getValue("£SQLDTable").asString().getValue().trim();
        List<ConnectionConfig> reloadConnectionConfigs = TableConfigurationManager.load(
                context.getApp().getLibraries(),
                context.getApp().getDataSources());
        for(ConnectionConfig config : reloadConnectionConfigs) {
            if ("*".equalsIgnoreCase(config.getFileName()) || table.equalsIgnoreCase(config.getFileName())) {
                connectionConfig = config;
                break;
            }
        }
        if (connectionConfig == null) {
            throw new Exception("Configuration for table " + table + " not found");
        }
        // A fresh list is made here so that columns from a previous OPEN do not carry over into
        // this one.
        columnNames = new ArrayList<>();
        // The URL prefix decides the protocol for all following calls: "mongodb..." selects
        // MongoDB, "influx..." selects InfluxDB, and anything else is handed to JDBC.
        if (connectionConfig.getUrl().startsWith("mongodb")) {
            dbProtocol = DBProtocol.MONGO;
            openMongoDB(entry);
        }
        else if (connectionConfig.getUrl().startsWith("influx")) {
            dbProtocol = DBProtocol.INFLUX;
            openInflux();
        }
        else {
            dbProtocol = DBProtocol.JDBC;
            // This goes to the single-argument overload that handles JDBC.
            open(entry);
        }
    }

    /**
     * Gives access to SQL relational database and provides a cursor to the result set.
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     * @throws Exception
     */
    private void open(RpgProgramHelper.ProgramEntry entry)  throws Exception {
        String sql;
        // Cleared first so that an update statement, which opens no cursor, leaves no cursor from
        // an earlier OPEN behind.
        rs = null;
        if (connection == null) {
            // Loads the configured driver class by name so that DriverManager can find it for the
            // URL.
            Class.forName(connectionConfig.getDriver());
            // Copies the configured properties into a Properties object, converting keys and
            // values to strings; when two keys collide, the later value is kept.
            Properties prop = connectionConfig.getProperties().entrySet().stream().collect(
                    Collectors.toMap(
                            e -> String.valueOf(e.getKey()),
                            e -> String.valueOf(e.getValue()),
                            (prev, next) -> next, Properties::new
                    ));
            // Credentials are added only when a user is configured. Because they are put after the
            // copy, they replace any user or password already in the properties.
            if (!connectionConfig.getUser().isBlank()) {
                prop.put("user", connectionConfig.getUser());
                prop.put("password", connectionConfig.getPassword());
            }
            connection = DriverManager.getConnection(connectionConfig.getUrl(), prop);
        }
        sql = entry.getValue("£SQLDString").asString().getValue().trim();
        // Statements containing INSERT, UPDATE or DELETE as whole words in any case are not run
        // on OPEN, so no cursor is opened and no column names are collected; such statements
        // go through EXEC. The match also fires on those words inside a SELECT, for example a
        // literal 'DELETE'.
        if (!Pattern.compile(UPDATE_DB_OPERATION_PATTERN).matcher(sql).find()) {
            // The statement object is not kept in a field; the cursor is reached later only
            // through rs.
            rs = connection.createStatement().executeQuery(sql);

            // set column metadata
            ResultSetMetaData rsmd = rs.getMetaData();
            // JDBC column indexes start at 1, so the i-th name is read from column i+1.
            for (int i = 0; i< rsmd.getColumnCount(); i++) {
                columnNames.add(rsmd.getColumnName(i+1));
            }
        }
    }

    /**
     * Returns matrix of "database" metadata information.
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     */
    private void retInt(RpgProgramHelper.ProgramEntry entry) {
        // Only MAT2 produces output; any other method leaves £SQLDString unchanged. Each column
        // takes a fixed 100-character slot: a 10-character name field, a 30-character name field,
        // 20 spaces, the letter "O", then padding. For the name "ID" that is "ID" plus 8 spaces,
        // "ID" plus 28 spaces, 20 spaces and "O", which makes 61 characters, followed by 39 more
        // spaces.
        String method = entry.getValue("£SQLD_FUNME").asString().getValue().trim();
        if (method.equals(MAT2)) {
            StringBuilder value = new StringBuilder();
            for (String name : columnNames) {
                StringBuilder builder = new StringBuilder();
                if (name.length() < 10) {
                    // A char array of n elements starts as n NUL characters; replacing them gives
                    // a string of n spaces.
                    builder.append(name).append(new String(new char[10 - name.length()]).replace('\0', ' '));
                } else {
                    builder.append(name, 0, 10);
                }
                if (name.length() < 30) {
                    builder.append(name).append(new String(new char[30 - name.length()]).replace('\0', ' '));
                } else {
                    builder.append(name, 0, 30);
                }
                builder.append(new String(new char[20]).replace('\0', ' '));
                builder.append("O");
                // The first fields always take 10 + 30 + 20 + 1 = 61 characters, so this adds 39
                // spaces to reach 100.
                builder.append(new String(new char[100 - builder.toString().length()]).replace('\0', ' '));
                value.append(builder);
            }
            entry.setValue("£SQLDString", new StringValue(value.toString(), false));
        }
    }

    /**
     * Moves database cursor.
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     * @throws Exception
     */
    private void pos(RpgProgramHelper.ProgramEntry entry) throws Exception {
        // NEXT advances the cursor without copying the row; a following RETREC reads it. At the
        // end of data the code is 100 and £SQLD35 is set on.
        String method = entry.getValue("£SQLD_FUNME").asString().getValue().trim();
        if (method.equals(NEXT)) {
            if (rs.next()) {
                entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(0));
            }
            else {
                entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(100));
                entry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getTRUE());
            }
        }
        else {
            // Every method other than NEXT is rejected, which sets the error flag through execute.
            throw new Exception("£SQLD POD " + method + " not implemented yet");
        }
    }
    /**
     * Reads the next record into a buffer.
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     * @throws Exception
     */
    private void readNext(RpgProgramHelper.ProgramEntry entry) throws Exception {
        // The code starts at 0. At the end of data it becomes 100 and £SQLDString is emptied,
        // while £SQLD35 stays off, unlike POS.
        entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(0));
        if (rs.next()) {
            read(entry);
        }
        else {
            entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(100));
            entry.setValue("£SQLDString", new StringValue("", false));
        }
    }

    /**
     * Retrieves the current record into a program's data structure.
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     * @throws Exception
     */
    private void read(RpgProgramHelper.ProgramEntry entry) throws Exception {
        // Fields are read from column 1 up to the number of names collected at OPEN and trimmed,
        // and null becomes an empty string. For the values "A ", null and "C" in CSV format the
        // record is "A;;C".
        StringBuilder value = new StringBuilder(rs.getString(1) != null ? rs.getString(1).trim() : "");
        for(int i = 2; i < columnNames.size() + 1; i++)
        {
            var field = rs.getString(i) != null ? rs.getString(i).trim() : "";
            value.append(recordFormat.separator).append(field);
        }
        // Sets code 0 itself because RETREC reaches this method without going through readNext.
        entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(0));
        entry.setValue("£SQLDString", new StringValue(value.toString(), false));
    }

    /**
     * Ends a connection.
     */
    @Override
    public void close()
    {
        // A failure while closing is ignored and the field is still cleared, so CLOSE itself never
        // reports an error.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {}
            connection = null;
        }
    }

    /**
     * Communicates with database and executes SQL statement.
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     * @throws Exception
     */
    private void exec(RpgProgramHelper.ProgramEntry entry) throws Exception {
        // Runs the statement on the connection from the last OPEN; the row count returned is
        // discarded, and try-with-resources closes the statement.
        try (Statement statement = connection.createStatement()) {
            String sql = entry.getValue("£SQLDString").asString().getValue().trim();
            statement.executeUpdate(sql);
        }
    }

    /**
     * Print data in a meaningful format (GRID).
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     * @throws Exception
     */
    private void write(RpgProgramHelper.ProgramEntry entry) throws Exception {
        // GRID prints one column definition per name collected at OPEN and registers a default
        // cell-argument object under each name; any other method does nothing.
        String method = entry.getValue("£SQLD_FUNME").asString().getValue().trim();
        if (method.equals(GRID)) {
            for (String columnName : columnNames) {
                LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();
                getTelbetixDataStructurePrinter()
                        .printTelbetixDataColumn(getOut(),
                                LegacyTelbetixColumnConverter.convert(columnName, columnName, new LegacyTelbetixColumnConverterArgs()));
                getJaxContext().getCellArgsMap().put(columnName, args);
            }
        }
    }

    /**
     * Gives access to MongoDB database and provides a cursor to the result set.
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     * @throws Exception
     */
    private void openMongoDB(RpgProgramHelper.ProgramEntry entry) throws Exception {
        // Each MongoDB OPEN closes the previous client and creates a new one.
        if (mongoClient != null) {
            mongoClient.close();
        }
        String collection = entry.getValue("£SQLDTable").asString().getValue().trim();
        String rawQuery = entry.getValue("£SQLDString").asString().getValue().trim();
        // £SQLDString must hold a JSON filter document, which find uses below to select documents
        // in the named collection.
        Document query = Document.parse(rawQuery);

        URI uri = new URI(connectionConfig.getUrl());
        // The database name comes from the "database" connection property, not from the URL.
        String databaseName = connectionConfig.getProperties().get("database");
        mongoClient = MongoClients.create(uri.toString());
        MongoDatabase mongoDatabase = mongoClient.getDatabase(databaseName);
        MongoCollection<Document> mongoCollection = mongoDatabase.getCollection(collection);
        mongoCursor = mongoCollection.find(query).cursor();
        // Only the first document's keys become the columns: later documents with other keys
        // contribute only the fields named here. When nothing matches, the list stays empty.
        if (mongoCursor.hasNext()) {
            firstDoc = mongoCursor.next();
            columnNames.addAll(firstDoc.keySet());
        }
    }

    /**
     * Reads the next MongoDB record
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     */
    private void readMongoDB(RpgProgramHelper.ProgramEntry entry) {
        // Documents come from firstDoc first and from the cursor after that, one per call.
        entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(0));
        StringBuilder value = new StringBuilder();
        Document doc = null;
        if (firstDoc != null) {
            doc = firstDoc;
            firstDoc = null;
        }
        else {
            if (mongoCursor.hasNext()) {
                doc = mongoCursor.next();
            }
            else {
                // At the end of data the code becomes 100 while £SQLD35 stays off, and £SQLDString
                // is set to an empty string below.
                entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(100));
            }
        }
        // With no document, or no columns, £SQLDString is still written, as an empty string.
        // Missing keys give empty fields, and values are rendered with toString.
        if (doc != null && !columnNames.isEmpty()) {
            value = new StringBuilder(doc.get(columnNames.getFirst()) != null ? doc.get(columnNames.getFirst()).toString() : "");
            for (int i = 1; i < columnNames.size(); i++) {
                String field = doc.get(columnNames.get(i)) != null ? doc.get(columnNames.get(i)).toString() : "";
                value.append(recordFormat.separator).append(field);
            }
        }
        entry.setValue("£SQLDString", new StringValue(value.toString(), false));
    }

    /**
     * Gives access to InfluxDB database
     *
     * @throws Exception
     */
    private void openInflux() throws Exception {
        // Clearing the cache makes the next NXTREC send the query again.
        influxRows = null;
        // Strips the "influx:" prefix and sends a GET to the URL followed by "/health". The
        // response is not examined, so only a failure to send the request throws.
        try (HttpClient client = HttpClient.newHttpClient()) {
            String url = connectionConfig.getUrl().replaceFirst("influx:", "");
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url + "/health"))
                    .timeout(Duration.ofMinutes(1))
                    .header("Content-Type", "application/json")
                    .GET()
                    .build();
            client.send(request, HttpResponse.BodyHandlers.ofString());
        }
    }

    /**
     * Reads the next InfluxDB record
     *
     * @param entry instance of ProgramEntry to read or write program parameters
     * @throws Exception
     */
    private void readInflux(RpgProgramHelper.ProgramEntry entry) throws Exception {
        String url = connectionConfig.getUrl().replaceFirst("influx:", "");
        String dbName = url.substring(url.lastIndexOf('/') + 1);
        url = url.replaceFirst("/" + dbName, "");
        // Code 0 is preset; both end-of-data branches below change it to 100.
        entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(0));
        // The query is sent only on the first NXTREC after an OPEN. Its rows are cached, and later
        // calls walk them by influxRowCount without reading £SQLDString.
        if (influxRows == null) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("db", dbName);
            parameters.put("q", entry.getValue("£SQLDString").asString().getValue().trim());
            // Builds a form body from db and q; only the values are URL-encoded, and the order of
            // the pairs does not matter to the form.
            String form = parameters.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            HttpResponse<String> httpResponse;
            try (HttpClient client = HttpClient.newHttpClient()) {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url + "/query"))
                        .timeout(Duration.ofMinutes(1))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form))
                        .build();
                httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString());
            }
            // Status codes from 200 through 300 pass. Any other code throws with the response body
            // as its message, and execute turns that into the error fields.
            int code = httpResponse.statusCode();
            if (code < 200 || code > 300) {
                throw new Exception(httpResponse.body());
            }

            // Reads results[0].series[0].values, an array of rows where each row is itself an
            // array of field values; when results or series is absent, the JSON lookup throws.
            JSONObject influxResult = new JSONObject(httpResponse.body());
            JSONObject serie = (JSONObject) ((JSONObject) influxResult.getJSONArray("results").get(0))
                    .getJSONArray("series").get(0);
            influxRows = serie.getJSONArray("values");
            influxRowCount = 0;
            if (!influxRows.isEmpty()) {
                StringBuilder row = new StringBuilder();
                JSONArray fields = influxRows.getJSONArray(0);
                boolean isFirstField = true;
                // Fields are always joined with "|", whatever record format £SQLD_FUNME chose: the
                // row [t, 1.5] becomes "t|1.5".
                for (int i = 0; i < fields.length(); i++) {
                    if(isFirstField)
                    {
                        row.append(fields.get(i).toString());
                        isFirstField = false;
                    }
                    else
                        row.append("|").append(fields.get(i).toString());
                }
                // The first row has been handed out, so the next call starts at index 1.
                influxRowCount = 1;
                entry.setValue("£SQLDString", new StringValue(row.toString(), false));
            } else {
                // An empty series ends the data at once: the code is 100 and the flag is on.
                entry.setValue("£SQLDString", new StringValue("", false));
                entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(100));
                entry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getTRUE());
            }
        } else {
            // Later calls walk the cached rows by index. Once the index reaches the row count,
            // each further call again returns an empty string with code 100.
            if (influxRows.length() > influxRowCount) {
                StringBuilder row = new StringBuilder();
                JSONArray fields = influxRows.getJSONArray(influxRowCount);
                boolean isFirstField = true;
                for (int i = 0; i < fields.length(); i++) {
                    if(isFirstField){
                        row.append(fields.get(i).toString());
                        isFirstField = false;
                    }
                    else
                        row.append("|").append(fields.get(i).toString());
                }
                influxRowCount = influxRowCount + 1;
                entry.setValue("£SQLDString", new StringValue(row.toString(), false));
            } else {
                entry.setValue("£SQLDString", new StringValue("", false));
                entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD", new IntValue(100));
                entry.setFieldValue("£SQLD_ERROR", "£SQLD35", BooleanValue.Companion.getTRUE());
            }
        }
    }
}
