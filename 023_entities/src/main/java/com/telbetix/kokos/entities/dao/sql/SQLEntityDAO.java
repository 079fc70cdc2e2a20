/*
 * Maps entity slices onto a relational table, or onto a configured SQL query wrapped as a derived
 * table, over JDBC. It builds SELECT, INSERT, UPDATE and DELETE text from the definition's column
 * mappings and binds values as positional parameters. Each operation first closes the connection,
 * statement and result set still held in the shared fields, then opens a new connection from the
 * app's data source. find streams rows through SQLEntitySliceIterator over the live result set, so
 * they stay open until the next call or close(). findById and check are built on find.
 */
package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityOavDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLEntityDAO extends AbstractEntityDAO {

  private static final Logger LOGGER = LoggerFactory.getLogger(SQLEntityDAO.class);

  private static final String FIND_BY_TABLE_NAME_PATTERN = "SELECT %s FROM %s";
  /**
   * The query patterns wrap the configured SQL as a subquery aliased MAIN; in both the first
   * placeholder is the quoted column list and the second is the source.
   */
  private static final String FIND_BY_QUERY_PATTERN = "SELECT %s FROM (%s) AS MAIN";
  private static final String DELETE_BY_TABLE_NAME_PATTERN = "DELETE FROM \"%s\" WHERE \"%s\"=%s";
  /**
   * For a query-backed definition, delete and update target the key column's table and match the
   * row whose key the wrapping query returns for the bound id.
   */
  private static final String DELETE_BY_QUERY_PATTERN =
      "DELETE FROM \"%s\" WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
  private static final String UPDATE_BY_TABLE_NAME_PATTERN = "UPDATE \"%s\" SET %s WHERE \"%s\"=%s";
  private static final String UPDATE_BY_QUERY_PATTERN =
      "UPDATE \"%s\" SET %s WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
  private static final String INSERT_PATTERN = "INSERT INTO \"%s\" (%s) VALUES (%s)";

  private static final String JDBC_PROTOCOL = "jdbc:";

  /**
   * Resources of the most recent operation, shared across calls. An instance therefore runs one
   * operation at a time, and an iterator from find can be read only until the next operation or
   * close().
   */
  private Connection conn = null;
  private PreparedStatement ps = null;
  private ResultSet rs = null;

  @Override
  public EntitySlice findById(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, List<String> oavList, Object id)
      throws Exception {
    // The context's filters are set to a single equality condition on the key OAV before
    // delegating to find; only the first row is returned, or null when none match.
    FilterModel filter = new FilterModel(def.getKeyOav(), Operator.equals, id, LogicalOperator.AND);
    entityContext.setFilters(List.of(filter));
    Iterator<EntitySlice> it = find(entityContext, def, oavList);
    if (it.hasNext())
      return it.next();
    return null;
  }

  @Override
  public Iterator<EntitySlice> find(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, List<String> oavList)
      throws Exception {
    String sql;
    // A non-blank table name takes precedence over a query; see getSqlQueryBuilding.
    if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName))
      sql = String.format(FIND_BY_TABLE_NAME_PATTERN, getQuerySelectedField(def, oavList), def.getDataSourceDefinition().asTableDataSource().getTable());
    else
      sql = String.format(FIND_BY_QUERY_PATTERN, getQuerySelectedField(def, oavList), def.getDataSourceDefinition().asTableDataSource().getQuery());

    PaginationModel pagination = entityContext == null ? null : entityContext.getPagination();
    Integer limit = pagination == null ? null : pagination.getLimit();
    // The same sort keys feed the keyset condition and ORDER BY, so the cursor comparison follows
    // the column order of the result.
    List<OrderByModel> sortKeys = PaginationModel.resolveSortKeys(entityContext == null ? null : entityContext.getOrderByConditions(), def.getKeyOav());

    List<String> whereConditions = new ArrayList<>();
    List<Object> params = new ArrayList<>();
    // Filters are rendered as SQL text by SQLFilterConverter rather than bound, so params only
    // ever collects keyset values.
    if (entityContext != null && entityContext.getFilters() != null && !entityContext.getFilters().isEmpty())
      whereConditions.add(new SQLFilterConverter().convert(def, entityContext.getFilters()));

    if (pagination != null && pagination.hasCursor()) {
      String keysetCondition = buildKeysetCondition(def, sortKeys, pagination);
      // A blank condition (no sort key present in the cursor) adds neither a clause nor
      // parameters, keeping placeholders and params in step.
      if (!keysetCondition.isBlank()) {
        whereConditions.add(keysetCondition);
        params.addAll(buildKeysetParameters(def, sortKeys, pagination));
      }
    }

    // Each condition is parenthesised before joining, so the keyset OR terms stay apart from the
    // filter, e.g. WHERE (<filter>) AND ("a">? OR "a"=? AND "b">?).
    if (!whereConditions.isEmpty())
      sql += " WHERE " + String.join(" AND ", whereConditions.stream().map(c -> "(" + c + ")").toList());

    boolean hasExplicitOrderBy = entityContext != null && entityContext.getOrderByConditions() != null && !entityContext.getOrderByConditions().isEmpty();
    boolean backward = pagination != null && !pagination.isForward();
    // Pagination alone is enough to emit ORDER BY over the resolved sort keys, so keyset pages
    // follow a defined order.
    if (hasExplicitOrderBy || pagination != null) {
      // Backward paging queries in reversed order; the result is reversed back afterwards
      List<OrderByModel> queryOrderBy = backward ? reverseOrder(sortKeys) : sortKeys;
      sql += " ORDER BY " + new SQLOrderByConverter().convert(def, queryOrderBy);
    }
    // A negative limit adds no LIMIT clause; zero yields LIMIT 0.
    if (limit != null && limit >= 0)
      sql += " LIMIT " + limit;

    LOGGER.info("SQLEntityDAO query : {}", sql);

    try {
      // Releases the previous operation's resources before the fields are reused.
      close();
      conn = getConnection(def, entityContext.getExecutionContext().getApp());
      ps = conn.prepareStatement(sql);
      setParameters(ps, params);
      rs = ps.executeQuery();
      // The iterator reads lazily from the open result set, so none of the resources are closed on
      // success.
      Iterator<EntitySlice> it = new SQLEntitySliceIterator(def, oavList, rs);
      // With ASC keys and limit 3 before cursor a=10, the reversed query returns 9, 8, 7 and the
      // caller receives 7, 8, 9.
      return backward ? reverse(it) : it;
    } catch (Exception e) {
      // Whatever was opened before the failure is closed here, then the error is rethrown wrapped.
      if (rs != null)
        rs.close();
      if (ps != null)
        ps.close();
      if (conn != null)
        conn.close();
      throw new Exception(e);
    }
  }

  /**
   * Builds the keyset condition that selects the rows after (or before) the cursor position,
   * e.g. (a > x) OR (a = x AND b > y).
   */
  private String buildKeysetCondition(WanderlustEntitySliceDefinition def, List<OrderByModel> sortKeys, PaginationModel pagination) throws Exception {
    Map<String, String> cursorValues = PaginationModel.decode(pagination.getCursor());
    List<String> orTerms = new ArrayList<>();
    List<String> equalityTerms = new ArrayList<>();

    // Sort keys missing from the cursor are skipped. With n keys present there are n OR terms and
    // n(n+1)/2 placeholders, e.g. 3 keys give 6.
    for (OrderByModel sortKey : sortKeys) {
      String cursorValue = cursorValues.get(sortKey.getOav());
      if (cursorValue == null)
        continue;
      if (!def.getOavs().containsKey(sortKey.getOav()))
        throw new Exception("Unable to find OAV: " + sortKey.getOav());
      WanderlustEntityOavDefinition oavDef = def.getOavs().get(sortKey.getOav());
      String columnName = "\"" + oavDef.getMapping().asColumnField().getColumnName() + "\"";
      String sqlValue = "?";
      // The direction is decided by the pagination model per key order, so keys of mixed ASC and
      // DESC can get different operators.
      String operator = pagination.isGreaterThan(sortKey.getOrder()) ? ">" : "<";
      // Copies the equalities gathered so far before this key's is appended, so term i holds keys
      // 0..i-1 as equalities and key i as the strict comparison.
      List<String> termParts = new ArrayList<>(equalityTerms);
      termParts.add(columnName + operator + sqlValue);
      orTerms.add(String.join(" AND ", termParts));
      equalityTerms.add(columnName + "=" + sqlValue);
    }

    return String.join(" OR ", orTerms);
  }

  /**
   * Returns the values bound to the placeholders of the keyset condition, in placeholder order.
   */
  private List<Object> buildKeysetParameters(WanderlustEntitySliceDefinition def, List<OrderByModel> sortKeys, PaginationModel pagination) throws Exception {
    // Must skip the same keys in the same order as buildKeysetCondition, or values shift against
    // placeholders. For cursor values x and y it yields [x, x, y].
    Map<String, String> cursorValues = PaginationModel.decode(pagination.getCursor());
    List<Object> params = new ArrayList<>();
    List<Object> equalityValues = new ArrayList<>();
    for (OrderByModel sortKey : sortKeys) {
      String cursorValue = cursorValues.get(sortKey.getOav());
      if (cursorValue == null)
        continue;
      // No existence check here; find builds the condition first, and that throws for an unknown
      // OAV.
      Object value = toSqlValue(def.getOavs().get(sortKey.getOav()), cursorValue);
      params.addAll(equalityValues);
      params.add(value);
      equalityValues.add(value);
    }
    return params;
  }

  /**
   * Numeric OAVs are bound as a BigDecimal parsed from the string, so a non-numeric string throws
   * NumberFormatException; other types are bound as the string itself.
   */
  private static Object toSqlValue(WanderlustEntityOavDefinition oavDef, String value) {
    return oavDef.getDataType().isNumeric() ? new BigDecimal(value) : value;
  }

  /**
   * JDBC parameter indexes start at 1, so list position i binds placeholder i+1.
   */
  private static void setParameters(PreparedStatement ps, List<Object> params) throws SQLException {
    for (int i = 0; i < params.size(); i++)
      ps.setObject(i + 1, params.get(i));
  }

  private List<OrderByModel> reverseOrder(List<OrderByModel> sortKeys) {
    List<OrderByModel> reversed = new ArrayList<>();
    for (OrderByModel sortKey : sortKeys) {
      OrderByModel flipped = new OrderByModel();
      flipped.setOav(sortKey.getOav());
      // Any order other than DESC, including null, becomes DESC.
      flipped.setOrder(sortKey.getOrder() == Order.DESC ? Order.ASC : Order.DESC);
      reversed.add(flipped);
    }
    return reversed;
  }

  private Iterator<EntitySlice> reverse(Iterator<EntitySlice> it) {
    List<EntitySlice> slices = new ArrayList<>();
    // Drains the whole iterator, so a backward page is held in memory in full.
    it.forEachRemaining(slices::add);
    Collections.reverse(slices);
    return slices.iterator();
  }


  @Override
  public EntitySlice create(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, EntitySlice slice)
      throws Exception {
    // The insert targets the table of the key OAV's column mapping, not the data source's table or
    // query.
    WanderlustEntityOavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
    StringBuilder columnsBuilder = new StringBuilder();
    StringBuilder valuesBuilder = new StringBuilder();
    List<Object> params = new ArrayList<>();
    // Columns follow the slice's key set order. A null value is written as a literal null instead
    // of a placeholder, so params has one entry per non-null value, in the same order.
    for (String oavName : slice.getOavs().keySet()) {
      WanderlustEntityOavDefinition oavDef = def.getOavs().get(oavName);
      if (!columnsBuilder.isEmpty()) {
        columnsBuilder.append(", ");
        valuesBuilder.append(", ");
      }
      columnsBuilder.append("\"").append(def.getOavs().get(oavName).getMapping().asColumnField().getColumnName()).append("\"");
      // Values go through toString before binding, so non-numeric values such as booleans reach
      // the driver as strings.
      String setValue = slice.getOavs().get(oavName) != null ? slice.getOavs().get(oavName).toString() : null;
      valuesBuilder.append(setValue == null ? "null" : "?");
      if (setValue != null)
        params.add(toSqlValue(oavDef, setValue));
    }
    String sql = String.format(INSERT_PATTERN, idOavDef.getMapping().asColumnField().getTableName(), columnsBuilder, valuesBuilder);
    try {
      close();
      conn = getConnection(def, entityContext.getExecutionContext().getApp());
      ps = conn.prepareStatement(sql);
      setParameters(ps, params);
      ps.executeUpdate();
      // Closed at once, since an insert leaves no result set to stream.
      close();
      // Returns the input slice as given; generated keys are not read back.
      return slice;
    } catch (Exception e) {
      if (rs != null)
        rs.close();
      if (ps != null)
        ps.close();
      if (conn != null)
        conn.close();
      throw new Exception(e);
    }
  }

  @Override
  public void update(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, Object idOav, EntitySlice slice)
      throws Exception {
    WanderlustEntityOavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
    StringBuilder setBuilder = new StringBuilder();
    List<Object> params = new ArrayList<>();
    for (String oavName : slice.getOavs().keySet()) {
      WanderlustEntityOavDefinition oavDef = def.getOavs().get(oavName);
      if (!setBuilder.isEmpty())
        setBuilder.append(", ");
      // Same null handling as create: null becomes a literal null in SET and adds no parameter.
      String setValue = slice.getOavs().get(oavName) != null ? slice.getOavs().get(oavName).toString() : null;
      setBuilder.append("\"").append(def.getOavs().get(oavName).getMapping().asColumnField().getColumnName()).append("\"").append("=")
          .append(setValue == null ? "null" : "?");
      if (setValue != null)
        params.add(toSqlValue(oavDef, setValue));
    }
    String sql;
    if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName))
      sql = String.format(UPDATE_BY_TABLE_NAME_PATTERN, idOavDef.getMapping().asColumnField().getTableName(), setBuilder,
          idOavDef.getMapping().asColumnField().getColumnName(), "?");
    else
      sql = String.format(UPDATE_BY_QUERY_PATTERN, idOavDef.getMapping().asColumnField().getTableName(), setBuilder,
          idOavDef.getMapping().asColumnField().getColumnName(), idOavDef.getMapping().asColumnField().getColumnName(),
          def.getDataSourceDefinition().asTableDataSource().getQuery(), idOavDef.getMapping().asColumnField().getColumnName(),
          "?");
    // Appended after the SET values because the key placeholder comes last in both patterns; in
    // the query form the id binds only once, in the inner WHERE.
    params.add(toSqlValue(idOavDef, idOav.toString()));
    try {
      close();
      conn = getConnection(def, entityContext.getExecutionContext().getApp());
      ps = conn.prepareStatement(sql);
      setParameters(ps, params);
      ps.executeUpdate();
      close();
    } catch (Exception e) {
      if (ps != null)
        ps.close();
      if (conn != null)
        conn.close();
      throw new Exception(e);
    }
  }

  @Override
  public void delete(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, Object idOav) throws Exception {
    WanderlustEntityOavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
    String sql;
    // The table form deletes from the data source's table, while the query form targets the key
    // column's table.
    if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName))
      sql = String.format(DELETE_BY_TABLE_NAME_PATTERN, def.getDataSourceDefinition().asTableDataSource().getTable(),
          idOavDef.getMapping().asColumnField().getColumnName(), "?");
    else
      sql = String.format(DELETE_BY_QUERY_PATTERN, idOavDef.getMapping().asColumnField().getTableName(),
          idOavDef.getMapping().asColumnField().getColumnName(), idOavDef.getMapping().asColumnField().getColumnName(),
          def.getDataSourceDefinition().asTableDataSource().getQuery(), idOavDef.getMapping().asColumnField().getColumnName(),
          "?");
    try {
      close();
      conn = getConnection(def, entityContext.getExecutionContext().getApp());
      ps = conn.prepareStatement(sql);
      // The key is the only placeholder, converted like every other bound value.
      ps.setObject(1, toSqlValue(idOavDef, idOav.toString()));
      ps.executeUpdate();
      close();
    } catch (Exception e) {
      if (ps != null)
        ps.close();
      if (conn != null)
        conn.close();
      throw new Exception(e);
    }
  }

  @Override
  public void check(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, Object oav) throws Exception {
    // Looks the value up as a key, selecting only the key column, and fails with the debug OAV and
    // entity descriptions when no row matches.
    EntitySlice slice = findById(entityContext, def, List.of(def.getKeyOav()), oav);
    if (slice == null)
      throw new Exception(
          "The value of attribute " + entityContext.getDebug().getDebugOav().getDescription() + " of entity " + entityContext.getDebug().getDebugEntity().getDescription() + " isn't valid");
  }

  private Connection getConnection(WanderlustEntitySliceDefinition def, App app) throws SQLException {
    // The data source is found in the app by the definition's data source id.
    RelationalDatabaseDataSource ds = app.getDataSources().get(def.getDataSourceDefinition().getId()).asRelationalDatabase();
    // The stored URI has no "jdbc:" prefix, so it is added here. Every call opens a new
    // connection; callers release the previous one before storing it in the field.
    return DriverManager.getConnection(JDBC_PROTOCOL + ds.getUri(), ds.getUsername(), ds.getPassword());
  }

  private enum SqlQueryBuilding {
    byName, byQuery
  };

  private SqlQueryBuilding getSqlQueryBuilding(WanderlustEntitySliceDefinition def) throws Exception {
    String table = def.getDataSourceDefinition().asTableDataSource().getTable();
    String query = def.getDataSourceDefinition().asTableDataSource().getQuery();
    // Both table and query blank is rejected; a query is used only when the table is blank.
    if ((table == null || table.isBlank()) && (query == null || query.isBlank()))
      throw new Exception("One of these attributes: name or query, must contain a value");
    return table != null && !table.isBlank() ? SqlQueryBuilding.byName : SqlQueryBuilding.byQuery;
  }

  private String getQuerySelectedField(WanderlustEntitySliceDefinition def, List<String> oavList) throws Exception {
    List<String> selectedFields = new ArrayList<>();
    // OAVs missing from the definition are dropped and the rest keep their order; if none remain
    // an exception is raised, since the SELECT list would be empty.
    for (String oav : oavList) {
      if (def.getOavs().containsKey(oav))
        selectedFields.add("\"" + def.getOavs().get(oav).getMapping().asColumnField().getColumnName() + "\"");
    }
    if (selectedFields.isEmpty())
      throw new Exception("No selected field found");
    return String.join(",", selectedFields);
  }

  @Override
  public void close() throws Exception {
    // Closes in reverse order of opening. The fields are not reset to null, so a later close
    // repeats the calls on objects JDBC treats as already closed, which is a no-op.
    if (rs != null)
      rs.close();
    if (ps != null)
      ps.close();
    if (conn != null)
      conn.close();
  }
}
