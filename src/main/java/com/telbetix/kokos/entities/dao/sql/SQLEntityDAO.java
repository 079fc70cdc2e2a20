/*
 * Reads and writes entity slices in a relational database over JDBC, turning each slice definition
 * into SQL against either a named table or a wrapped query. Reads build a SELECT, add a WHERE from
 * SQLFilterConverter and an ORDER BY from SQLOrderByConverter, and hand the open ResultSet to
 * SQLEntitySliceIterator, which pulls rows lazily. Writes build INSERT, UPDATE or DELETE text and
 * run it at once. The connection, statement and result set of the latest call are held in shared
 * fields, so a caller iterating a find, findMany or findByCursor result must call close() when
 * done and must not start another call on the same instance first, since each call overwrites
 * those fields.
 */
package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.CursorModel;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLEntityDAO extends AbstractEntityDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLEntityDAO.class);
    /**
     * Each %s is filled by String.format; the write patterns wrap identifiers in double quotes,
     * while the find patterns take the table name or query text as given.
     */
    private static final String FIND_BY_TABLE_NAME_PATTERN = "SELECT %s FROM %s";
    private static final String FIND_BY_QUERY_PATTERN = "SELECT %s FROM (%s) AS MAIN";
    private static final String DELETE_BY_TABLE_NAME_PATTERN = "DELETE FROM \"%s\" WHERE \"%s\"=%s";
    /**
     * The inner select limits the target to a key the query yields; if the query has no row with
     * that key, the subquery gives NULL, the comparison is never true and nothing is deleted.
     */
    private static final String DELETE_BY_QUERY_PATTERN = "DELETE FROM \"%s\" WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
    private static final String UPDATE_BY_TABLE_NAME_PATTERN = "UPDATE \"%s\" SET %s WHERE \"%s\"=%s";
    /**
     * Same inner-select guard as the by-query delete: a key that the query does not yield updates
     * no row.
     */
    private static final String UPDATE_BY_QUERY_PATTERN = "UPDATE \"%s\" SET %s WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
    private static final String INSERT_PATTERN = "INSERT INTO \"%s\" (%s) VALUES (%s)";
    /**
     * Prepended to the data source URI, so the stored URI is kept without the JDBC scheme.
     */
    private static final String JDBC_PROTOCOL = "jdbc:";
    /**
     * Shared by every method: set by the latest call and released only by close() or by a failing
     * call's cleanup.
     */
    private Connection conn = null;
    private PreparedStatement ps = null;
    private ResultSet rs = null;

    /**
     * byName targets the table directly; byQuery wraps the configured query as a derived table
     * named MAIN.
     */
    private enum SqlQueryBuilding { byName, byQuery }

    @Override
    public EntitySlice findById(ExecutionContext executionContext,
                                EntityContext entityContext,
                                EntitySliceDefinition def,
                                List<String> oavList,
                                EntityOav id) throws Exception {
        // Replaces whatever filters the caller's context held with a single equals filter on the
        // key attribute, so the context is changed after this call.
        FilterModel filter = new FilterModel();
        filter.setOav(def.getKeyOav());
        filter.setOperator(FilterModel.Operator.equals);
        filter.setValue(id.getValue());
        entityContext.setFilters(List.of(filter));

        Iterator<EntitySlice> it = find(executionContext, entityContext, def, oavList);
        // Only the first row is read; with a unique key there is at most one.
        EntitySlice slice = it.hasNext() ? it.next() : null;
        // Releases this find's result set, statement and connection, since the iterator is not
        // handed out.
        close();
        return slice;
    }

    @Override
    public Iterator<EntitySlice> findMany(ExecutionContext executionContext,
                                                EntityContext entityContext,
                                                EntitySliceDefinition def,
                                                List<String> oavList,
                                                List<EntityOav> ids) throws Exception {
        // Raw key values only; SQLFilterConverter later validates numeric ones and quotes the
        // rest.
        List<Object> filterValue = new ArrayList();
        for (var oav : ids) {
            filterValue.add(oav.getValue());
        }
        FilterModel filter = new FilterModel();
        filter.setOav(def.getKeyOav());
        filter.setOperator(FilterModel.Operator.inlist);
        filter.setValue(filterValue);
        entityContext.setFilters(List.of(filter));

        // The iterator is still backed by an open result set, so the caller must call close()
        // after consuming it.
        return find(executionContext, entityContext, def, oavList);
    }

    @Override
    public Iterator<EntitySlice> find(ExecutionContext executionContext,
                                                EntityContext entityContext,
                                                EntitySliceDefinition def,
                                                List<String> oavList) throws Exception {
        String sql;
        // A non-blank table name wins; the query is used only when the table name is blank.
        if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)) {
            sql = String.format(FIND_BY_TABLE_NAME_PATTERN, getQuerySelectedField(def, oavList), def.getDataSourceDefinition().asTableDataSource().getTable());
        } else {
            sql = String.format(FIND_BY_QUERY_PATTERN, getQuerySelectedField(def, oavList), def.getDataSourceDefinition().asTableDataSource().getQuery());
        }

        // Filters conversion
        if (entityContext != null && entityContext.getFilters() != null && !entityContext.getFilters().isEmpty()) {
            // The converter links the filters with their own logical operators and adds no
            // brackets, so AND/OR precedence follows SQL.
            String queryFilter = new SQLFilterConverter().convert(def, entityContext.getFilters());
            sql += " WHERE " + queryFilter;
        }

        // Order by conversion
        if (entityContext != null && entityContext.getOrderByOavs() != null && !entityContext.getOrderByOavs().isEmpty()) {
            String orderBy = new SQLOrderByConverter().convert(def, entityContext.getOrderByOavs());
            sql += " ORDER BY " + orderBy;
        }

        // Execute query
        LOGGER.info("SQLEntityDAO query : {}", sql);
        // On success nothing is closed, because the returned iterator reads from rs; the fields
        // keep the resources until close().
        try {
            conn = getConnection(def, executionContext.getApp());
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();

            return new SQLEntitySliceIterator(def, oavList, rs);
        } catch (Exception e) {
            // Cleanup closes whatever the fields hold, then the cause is rethrown wrapped in a
            // plain Exception.
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
            throw new Exception(e);
        }
    }

    @Override
    public EntitySlice create(ExecutionContext executionContext,
                                   EntityContext entityContext,
                                   EntitySliceDefinition def,
                                   EntitySlice slice) throws Exception {
        // The INSERT target table comes from the key attribute's column mapping, not from the data
        // source's table name.
        OavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
        StringBuilder columnsBuilder = new StringBuilder();
        StringBuilder valuesBuilder = new StringBuilder();
        // Columns and values are appended in the same loop, so their positions match; only
        // attributes present in the slice are written, and each must be defined in def.
        for (String oavName : slice.getOavs().keySet()) {
            OavDefinition oavDef = def.getOavs().get(oavName);
            if(!columnsBuilder.isEmpty()) {
                columnsBuilder.append(", ");
                valuesBuilder.append(", ");
            }
            columnsBuilder.append("\"").append(def.getOavs().get(oavName).getMapping().asColumnField().getColumnName()).append("\"");
            String setValue = (slice.getOavs().get(oavName)).getValue() != null ? slice.getOavs().get(oavName).getValue().toString() : null;
            // A numeric " 42 " becomes 42, and text O'Brien becomes 'O''Brien'; a null value is
            // appended by StringBuilder as the word null, which SQL reads as NULL.
            valuesBuilder.append(oavDef.getDataType().isNumeric() ? numericLiteral(setValue) : setValue == null ? null : "\'" + setValue.replace("'", "''") + "\'");
        }
        String sql = String.format(INSERT_PATTERN, idOavDef.getMapping().asColumnField().getTableName(), columnsBuilder, valuesBuilder);
        try {
            conn = getConnection(def, executionContext.getApp());
            ps = conn.prepareStatement(sql);
            ps.executeUpdate();
            // Only this call's statement and connection: a result set still read by a find stays open.
            ps.close();
            conn.close();

            // The input slice is returned as given; no generated key or default is read back.
            return slice;
        } catch (Exception e) {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
            throw new Exception(e);
        }
    }

    @Override
    public void update(ExecutionContext executionContext,
                         EntityContext entityContext,
                         EntitySliceDefinition def,
                         EntitySlice slice) throws Exception {
        OavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
        // The key value is taken from the slice itself, so the slice must carry its key attribute.
        EntityOav idOav = slice.getOavs().get(def.getKeyOav());

        StringBuilder setBuilder = new StringBuilder();
        // Every attribute in the slice goes into SET, the key included, so the key column is set
        // to its own value.
        for(String oavName : slice.getOavs().keySet()) {
            OavDefinition oavDef = def.getOavs().get(oavName);
            if (!setBuilder.isEmpty()) {
                setBuilder.append(", ");
            }
            String setValue = (slice.getOavs().get(oavName)).getValue() != null ? slice.getOavs().get(oavName).getValue().toString() : null;
            setBuilder.append("\"").append(def.getOavs().get(oavName).getMapping().asColumnField().getColumnName()).append("\"").append("=").
                    append(oavDef.getDataType().isNumeric() ? numericLiteral(setValue) : setValue == null ? null : "\'" + slice.getOavs().get(oavName).getValue().toString().replace("'", "''") + "\'");
        }
        String sql;
        if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)) {
            sql = String.format(UPDATE_BY_TABLE_NAME_PATTERN, idOavDef.getMapping().asColumnField().getTableName(), setBuilder,
                    idOavDef.getMapping().asColumnField().getColumnName(), (idOavDef.getDataType().isNumeric() ? numericLiteral(idOav.getValue().toString()) : "'" + idOav.getValue().toString().replace("'", "''") + "'"));
        } else {
            sql = String.format(UPDATE_BY_QUERY_PATTERN, idOavDef.getMapping().asColumnField().getTableName(),
                    setBuilder,
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    def.getDataSourceDefinition().asTableDataSource().getQuery(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    (idOavDef.getDataType().isNumeric() ? numericLiteral(idOav.getValue().toString()) : "'" + idOav.getValue().toString().replace("'", "''") + "'"));
        }
        try {
            conn = getConnection(def, executionContext.getApp());
            ps = conn.prepareStatement(sql);
            ps.executeUpdate();
            ps.close();
            conn.close();
        } catch(Exception e) {
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
            throw new Exception(e);
        }
    }

    @Override
    public void delete(ExecutionContext executionContext,
                         EntityContext entityContext,
                         EntitySliceDefinition def,
                         EntityOav idOav) throws Exception {
        OavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
        String sql;
        if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)) {
            // Delete by name uses the data source's table name, while the by-query branch takes
            // the table from the key attribute's column mapping.
            sql = String.format(DELETE_BY_TABLE_NAME_PATTERN, (def.getDataSourceDefinition().asTableDataSource().getTable()),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    (idOavDef.getDataType().isNumeric() ? numericLiteral(idOav.getValue().toString()) : "'" + idOav.getValue().toString().replace("'", "''") + "'"));
        } else {
            sql = String.format(DELETE_BY_QUERY_PATTERN, idOavDef.getMapping().asColumnField().getTableName(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    def.getDataSourceDefinition().asTableDataSource().getQuery(),
                    idOavDef.getMapping().asColumnField().getColumnName(),
                    (idOavDef.getDataType().isNumeric() ? numericLiteral(idOav.getValue().toString()) : "'" + idOav.getValue().toString().replace("'", "''") + "'"));
        }
        try {
            conn = getConnection(def, executionContext.getApp());
            ps = conn.prepareStatement(sql);
            ps.executeUpdate();
            ps.close();
            conn.close();
        } catch (Exception e) {
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
            throw new Exception(e);
        }
    }

    @Override
    public void check(ExecutionContext executionContext,
                      EntityContext entityContext,
                      EntitySliceDefinition def,
                      EntityOav oav) throws Exception {
        // Selects only the key column, so the check costs a single-column lookup; findById also
        // replaces the context's filters.
        EntitySlice slice = findById(executionContext, entityContext, def, List.of(def.getKeyOav()), oav);
        if (slice == null) {
            // The message is built from the context's debug descriptions, which must be set for a
            // useful error.
            throw new Exception("The value of attribute " + entityContext.getDebug().getDebugOav().getDescription() +
                    " of entity " + entityContext.getDebug().getDebugEntity().getDescription() + " isn't valid");
        }
    }

    private Connection getConnection(EntitySliceDefinition def, App app) throws SQLException {
        // The data source is found by the definition's data source id in the app and must be a
        // relational one.
        RelationalDatabaseDataSource ds = app.getDataSources().get(def.getDataSourceDefinition().getId()).asRelationalDatabase();
        return DriverManager.getConnection(JDBC_PROTOCOL + ds.getUri(), ds.getUsername(), ds.getPassword());
    }

    /**
     * Trims the text and lets the BigDecimal constructor reject anything not numeric: " 12.5 "
     * returns "12.5", "12x" throws NumberFormatException; null passes through.
     */
    private static String numericLiteral(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        new BigDecimal(trimmed);
        return trimmed;
    }

    /**
     * Throws when both table and query are null or blank.
     */
    private SqlQueryBuilding getSqlQueryBuilding(EntitySliceDefinition def) throws Exception {
        String table = def.getDataSourceDefinition().asTableDataSource().getTable();
        String query = def.getDataSourceDefinition().asTableDataSource().getQuery();

        if ((table == null || table.isBlank()) && (query == null || query.isBlank())) {
            throw new Exception("One of these attributes: name or query, must contain a value");
        } else {
            return table != null && !table.isBlank() ? SqlQueryBuilding.byName : SqlQueryBuilding.byQuery;
        }
    }

    /**
     * Names not defined in def are skipped without error, so ["id", "unknown"] selects only the id
     * column; the call fails only when none of the names match.
     */
    private String getQuerySelectedField(EntitySliceDefinition def, List<String> oavList) throws Exception{
        List<String> selectedFields = new ArrayList<>();
        for(String oav : oavList) {
            if(def.getOavs().containsKey(oav)) {
                selectedFields.add("\"" + def.getOavs().get(oav).getMapping().asColumnField().getColumnName() + "\"");
            }
        }
        if (selectedFields.isEmpty()) {
            throw new Exception("No selected field found");
        }
        return String.join(",", selectedFields);
    }

    @Override
    public void close() throws Exception {
        if (rs != null) {
            rs.close();
        }
        if (ps != null) {
            ps.close();
        }
        if (conn != null) {
            conn.close();
        }
    }


    /**
     * One page after the cursor, sought by the database (keyset paging): the rows whose sort column
     * is past the cursor's value, or equal to it with a key past the cursor's key, in the context's
     * order, at most limit of them. Values are bound as parameters.
     */
    @Override
    public Iterator<EntitySlice> findByCursor(ExecutionContext executionContext,
                                              EntityContext entityContext,
                                              EntitySliceDefinition def,
                                              List<String> oavList,
                                              CursorModel cursor,
                                              int limit) throws Exception {
        // Reuses the plain SELECT pattern by folding the query into the FROM text as a derived
        // table.
        String source = getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)
                ? def.getDataSourceDefinition().asTableDataSource().getTable()
                : "(" + def.getDataSourceDefinition().asTableDataSource().getQuery() + ") AS MAIN";
        String sql = String.format(FIND_BY_TABLE_NAME_PATTERN, getQuerySelectedField(def, oavList), source);
        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // Unlike find, this requires a non-null context with non-null filter and order-by lists.
        if (!entityContext.getFilters().isEmpty()) {
            conditions.add("(" + new SQLFilterConverter().convert(def, entityContext.getFilters()) + ")");
        }
        // A null cursor gives the first page: only the filters and the limit apply.
        if (cursor != null) {
            // Descending pages move to smaller values, ascending ones to larger values.
            String operator = cursor.sortDirection() == OrderByModel.Order.DESC ? "<" : ">";
            String sortColumn = "\"" + def.getOavs().get(cursor.sortOav()).getMapping().asColumnField().getColumnName() + "\"";
            // When sorting by the key itself, the key is unique, so one comparison is enough.
            if (cursor.sortOav().equals(def.getKeyOav())) {
                conditions.add(sortColumn + operator + "?");
                params.add(cursor.entityIdValue());
            } else {
                String keyColumn = "\"" + def.getOavs().get(def.getKeyOav()).getMapping().asColumnField().getColumnName() + "\"";
                // Ties on the sort column are broken by the key: for ascending, sort value 10 and
                // key 7, rows with sort value above 10, or equal to 10 with key above 7, qualify,
                // binding 10, 10, 7.
                conditions.add("(" + sortColumn + operator + "? OR (" + sortColumn + "=? AND " + keyColumn + operator + "?))");
                params.addAll(Arrays.asList(cursor.sortOavValue(), cursor.sortOavValue(), cursor.entityIdValue()));
            }
        }
        if (!conditions.isEmpty()) {
            sql += " WHERE " + String.join(" AND ", conditions);
        }
        // The ORDER BY comes from the context, not the cursor, so it must sort by the cursor's
        // column and direction, then by key, or pages will skip or repeat rows.
        if (!entityContext.getOrderByOavs().isEmpty()) {
            sql += " ORDER BY " + new SQLOrderByConverter().convert(def, entityContext.getOrderByOavs());
        }
        // The limit is the last placeholder, after the cursor values, matching the order of
        // params.
        sql += " LIMIT ?";
        params.add(limit);
        LOGGER.info("SQLEntityDAO query : {}", sql);
        // No cleanup on failure here: whatever was opened stays in the fields until close().
        conn = getConnection(def, executionContext.getApp());
        ps = conn.prepareStatement(sql);
        // JDBC parameter indexes start at 1; the filter text is inlined, so the cursor values take
        // the first placeholders.
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        rs = ps.executeQuery();
        return new SQLEntitySliceIterator(def, oavList, rs);
    }
}
