/*
 * Turns reads and writes of entity slices into SQL run over JDBC against a relational data source.
 * find builds a SELECT over either a table or a wrapped query, then adds a WHERE from filters and
 * an optional keyset cursor, then ORDER BY, LIMIT and OFFSET, and returns an iterator over the
 * live result set. The connection, statement and result set are instance fields shared by every
 * operation: each one calls close() first, so a new call on the same instance ends the result set
 * behind any earlier iterator. Filter values are bound as parameters, while ids, cursor values and
 * written values are put into the SQL text as literals.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindMetadata;
import com.telbetix.kokos.sdk.entity.repository.FindMetadataPagination;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustSliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLEntityDAO
    extends
        WanderlustSliceRepository {

  private static final Logger LOGGER = LoggerFactory.getLogger(SQLEntityDAO.class);

  /**
   * find leaves these open for the returned iterator; the next operation or close() releases them.
   */
  private Connection conn = null;
  private PreparedStatement ps = null;
  private ResultSet rs = null;

  private static final String FIND_BY_TABLE_NAME_PATTERN = "SELECT %s FROM %s";
  /**
   * The configured query becomes a subquery aliased MAIN, so filters and ordering apply to its
   * output columns.
   */
  private static final String FIND_BY_QUERY_PATTERN = "SELECT %s FROM (%s) AS MAIN";
  private static final String DELETE_BY_TABLE_NAME_PATTERN = "DELETE FROM \"%s\" WHERE \"%s\"=%s";
  /**
   * The by-query form removes rows from the key mapping's table only when their key is also
   * returned by the configured query filtered on the given id.
   */
  private static final String DELETE_BY_QUERY_PATTERN = "DELETE FROM \"%s\" WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
  private static final String UPDATE_BY_TABLE_NAME_PATTERN = "UPDATE \"%s\" SET %s WHERE \"%s\"=%s";
  private static final String UPDATE_BY_QUERY_PATTERN = "UPDATE \"%s\" SET %s WHERE \"%s\" = (SELECT \"%s\" FROM (%s) AS MAIN WHERE \"%s\"=%s)";
  private static final String INSERT_PATTERN = "INSERT INTO \"%s\" (%s) VALUES (%s)";

  private static final String JDBC_PROTOCOL = "jdbc:";

  /**
   * byName is chosen when a table name is set and byQuery when only a query is set; see
   * getSqlQueryBuilding.
   */
  private enum SqlQueryBuilding {
    byName, byQuery
  }

  public SQLEntityDAO() {
    super(RelationalDatabaseDataSourceDefinition.class);
  }

  @Override
  public boolean supportsNestedOav(DataSourceDefinition dataSource) {
    return false;
  }

  @Override
  public EntitySlice findById(ExecutionContext executionContext, WanderlustEntitySliceDefinition def, List<String> oavList, Object id)
        throws Exception {
    // Reuses find with an id-only query and returns the first slice, or null when nothing matches.
    var it = find(executionContext, EntityQuery.byId(def.getKeyOav(), id), def, oavList).iterator();
    if (it.hasNext()) {
      return it.next();
    }
    return null;
  }

  @Override
  public FindResult<EntitySlice> find(ExecutionContext executionContext, EntityQuery query, WanderlustEntitySliceDefinition def,
      List<String> oavList) throws Exception {
    String sql;
    if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)) {
      sql = String.format(FIND_BY_TABLE_NAME_PATTERN, getQuerySelectedField(def, oavList),
          ((RelationalDatabaseDataSourceDefinition) def.getDataSourceDefinition()).getTable());
    } else {
      sql = String.format(FIND_BY_QUERY_PATTERN, getQuerySelectedField(def, oavList),
          ((RelationalDatabaseDataSourceDefinition) def.getDataSourceDefinition()).getQuery());
    }
    var pagination = query.getPagination();
    // Limit resolution
    var limit = pagination == null ? null : pagination.getLimit();
    // OrderBy definition
    var sortKeys = PaginationModel.resolveSortKeys(query.getOrderByConditions(), def.getKeyOav());
    // Where statement
    var whereConditions = new java.util.ArrayList<String>();
    // Created here because the parameters it collects are bound to both the count query and the
    // main query, in the same order as their placeholders.
    var filterConverter = new SQLFilterConverter();
    if (!query.getFilters().isEmpty()) {
      var wherePartialQuery = filterConverter.convert(def, query.getFilters());
      whereConditions.add(wherePartialQuery);
    }
    // A cursor whose values match no sort key yields a blank condition, which is dropped.
    if (pagination != null && pagination.hasCursor()) {
      var keysetCondition = this.buildKeysetCondition(def, sortKeys, pagination);
      if (!keysetCondition.isBlank()) {
        whereConditions.add(keysetCondition);
      }
    }
    if (!whereConditions.isEmpty()) {
      // Each condition is wrapped in parentheses so the OR terms of the keyset condition do not
      // mix with the AND between conditions.
      sql = sql + " WHERE " + String.join(" AND ", whereConditions.stream().map(condition -> "(" + condition + ")").toList());
    }
    // Saved before ORDER BY, LIMIT and OFFSET so the count covers every row that matches.
    var baseSql = sql;
    // Compute if orderBy is set
    var hasExplicitOrderBy = !query.getOrderByConditions().isEmpty();
    // When paging backward the SQL uses the flipped order so LIMIT takes rows from the other end,
    // and the rows are then reversed in memory; for keys sorted ASC the SQL sorts DESC, rows
    // arrive as 49, 48, 47 and are returned as 47, 48, 49.
    var backward = pagination != null && !pagination.isForward();
    // Any pagination forces an ORDER BY, so pages follow a set order even without an explicit
    // sort.
    if (hasExplicitOrderBy || pagination != null) {
      var queryOrderBy = backward ? this.reverseOrder(sortKeys) : sortKeys;
      String orderByPartialQuery = new SQLOrderByConverter().convert(def, queryOrderBy);
      sql = sql + " ORDER BY " + orderByPartialQuery;
    }
    if (limit != null && limit >= 0) {
      sql = sql + " LIMIT " + limit;
    }
    if (pagination != null && pagination.usesOffset()) {
      sql = sql + " OFFSET " + pagination.getOffset();
    }
    LOGGER.info("SQLEntityDAO query : {}", sql);
    try {
      // Runs on its own connection before close(), so it does not touch the shared fields.
      FindMetadata metadata = buildOffsetMetadataIfNeeded(def, executionContext.getApp(), query, baseSql, filterConverter.getParameters());
      close();
      conn = getConnection(def, executionContext.getApp());
      ps = conn.prepareStatement(sql);
      // Only filter values are placeholders; the cursor values are already literals in the SQL
      // text.
      bind(ps, filterConverter.getParameters());
      rs = ps.executeQuery();
      Iterator<EntitySlice> it = new SQLEntitySliceIterator(def, oavList, rs);
      // Backward results are read fully into memory at this point; forward results stay lazy over
      // the open result set.
      return metadata == null
          ? FindResult.of(backward ? reverse(it) : it)
          : FindResult.of(backward ? reverse(it) : it, metadata);
    } catch (Exception e) {
      // Releases whatever was opened before rethrowing; the cause is kept inside the new
      // Exception.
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

  private FindMetadata buildOffsetMetadataIfNeeded(WanderlustEntitySliceDefinition def, App app, EntityQuery query, String baseSql,
      List<Object> parameters) throws Exception {
    // Only offset pagination needs a total, so other queries get no metadata (null).
    if (query.getPagination() == null || !query.getPagination().usesOffsetPagination()) {
      return null;
    }
    String countSql = "SELECT COUNT(*) FROM (" + baseSql + ") AS TOTAL";
    try (var countConn = getConnection(def, app);
         var countPs = bind(countConn.prepareStatement(countSql), parameters);
         var countRs = countPs.executeQuery()) {
      // An empty count result is read as zero items.
      int totalItems = countRs.next() ? countRs.getInt(1) : 0;
      var metadata = new FindMetadata();
      var paginationMeta = new FindMetadataPagination();
      paginationMeta.setTotalItems(totalItems);
      metadata.setPagination(paginationMeta);
      return metadata;
    }
  }

  /**
   * Builds a lexicographic "after the cursor" condition over the sort keys: each OR term requires
   * equality on all earlier keys and a strict comparison on the current key. With keys a, b and
   * cursor a=5, b='x' it yields "a"op5 OR "a"=5 AND "b"op'x', where op is the operator chosen per
   * key; AND binds tighter than OR.
   */
  private String buildKeysetCondition(WanderlustEntitySliceDefinition def, List<OrderByModel> sortKeys, PaginationModel pagination) throws Exception {
    // Decodes cursor token
    var cursorValues = PaginationModel.decode(pagination.getCursor());
    // Orable terms
    var orTerms = new java.util.ArrayList<String>();
    // Andable terms
    var equalityTerms = new java.util.ArrayList<String>();
    // Iterates orderable keys
    for (var sortKey : sortKeys) {
      // Currently processing key value
      var cursorValue = cursorValues.get(sortKey.getOav());
      // A skipped key adds no equality term either, so the terms for later keys do not constrain
      // it.
      if (cursorValue == null) {
        // Ignore
        continue;
      }
      // Validate OAV
      if (!def.getOavs().containsKey(sortKey.getOav())) {
        // Thrown for a sort key that has a cursor value but is not defined in this slice.
        throw new Exception("Unable to find OAV: " + sortKey.getOav());
      }
      // OAV found
      var oavDef = def.getOavs().get(sortKey.getOav());
      // Column for current key
      var columnName = '"' + ((ColumnFieldDefinitionWanderlustEntityOav) oavDef.getMapping()).getColumnName() + '"';
      // Current key value literal
      var sqlValue = oavDef.getEntityOavDefinition().getDataType().isNumeric() ? numericLiteral(cursorValue) : ("'" + cursorValue.replace("'", "''") + "'");
      // Comparison operator for the sort order and paging direction
      String operator = pagination.isGreaterThan(sortKey.getOrder()) ? ">" : "<";
      // Build term
      var termParts = new java.util.ArrayList<>(equalityTerms);
      // Numeric values go through numericLiteral; other values are single-quoted, with embedded
      // quotes doubled.
      termParts.add(columnName + operator + sqlValue);
      orTerms.add(String.join(" AND ", termParts));
      // Add current equality to equality terms
      equalityTerms.add(columnName + "=" + sqlValue);
    }
    return String.join(" OR ", orTerms);
  }

  /**
   * Sets the filter values on the statement's parameters, in order.
   */
  private static PreparedStatement bind(PreparedStatement statement, List<Object> parameters) throws java.sql.SQLException {
    // JDBC parameter indexes start at 1, hence i + 1.
    for (int i = 0; i < parameters.size(); i++) {
      statement.setObject(i + 1, parameters.get(i));
    }
    return statement;
  }

  private static String numericLiteral(String value) {
    // Trims the text and parses it as a BigDecimal, which throws on non-numeric text;
    // toPlainString drops the exponent, so "1E+3" becomes "1000".
    return new java.math.BigDecimal(value.trim()).toPlainString();
  }

  private List<OrderByModel> reverseOrder(List<OrderByModel> sortKeys) {
    var reversed = new java.util.ArrayList<OrderByModel>();
    for (var sortKey : sortKeys) {
      var flipped = new OrderByModel();
      flipped.setOav(sortKey.getOav());
      // Any order other than DESC, including null, becomes DESC.
      flipped.setOrder(sortKey.getOrder() == Order.DESC ? Order.ASC : Order.DESC);
      reversed.add(flipped);
    }
    return reversed;
  }

  /**
   * Drains the whole iterator into a list, so the full result is held in memory.
   */
  private Iterator<EntitySlice> reverse(Iterator<EntitySlice> it) {
    var slices = new java.util.ArrayList<EntitySlice>();
    it.forEachRemaining(slices::add);
    java.util.Collections.reverse(slices);
    return slices.iterator();
  }

  @Override
  public EntitySlice create(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, EntitySlice slice) throws Exception {

    // The INSERT targets the table named in the key attribute's mapping.
    var idOavDef = def.getOavs().get(def.getKeyOav());

    StringBuilder columnsBuilder = new StringBuilder();
    StringBuilder valuesBuilder = new StringBuilder();
    // Every attribute in the slice must be defined in def; columns and values are added in the
    // slice's map order so the two lists line up.
    for (String oavName : slice.getOavs().keySet()) {
      var oavDef = def.getOavs().get(oavName);

      if (!columnsBuilder.isEmpty()) {
        columnsBuilder.append(", ");
        valuesBuilder.append(", ");
      }

      columnsBuilder.append("\"").append(((ColumnFieldDefinitionWanderlustEntityOav) oavDef.getMapping()).getColumnName()).append("\"");
      DataTypeDefinition dataType = oavDef.getEntityOavDefinition().getDataType();
      String setValue = SqlLiterals.format(dataType, slice.getOavs().get(oavName));
      // Numeric values are written unquoted and other values single-quoted; a null value appends
      // the text "null", which SQL reads as NULL.
      valuesBuilder.append(dataType.isNumeric() ? setValue : setValue == null ? null : ("'" + setValue + "'"));
    }

    var sql = String.format(INSERT_PATTERN, ((ColumnFieldDefinitionWanderlustEntityOav) idOavDef.getMapping()).getTableName(), columnsBuilder,
        valuesBuilder);

    try {
      close();
      conn = getConnection(def, entityContext.getExecutionContext().getApp());
      ps = conn.prepareStatement(sql);
      ps.executeUpdate();
      // Resources are released right away since an INSERT leaves nothing to read; the slice passed
      // in is returned as is.
      close();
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
  public void update(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, Object idOav, EntitySlice slice)
      throws Exception {

    var idOavDef = def.getOavs().get(def.getKeyOav());
    // The key mapping supplies the table, the key column and the type used to write the id
    // literal.
    var idOavMapping = (ColumnFieldDefinitionWanderlustEntityOav) idOavDef.getMapping();

    StringBuilder setBuilder = new StringBuilder();
    for (String oavName : slice.getOavs().keySet()) {
      var oavDef = def.getOavs().get(oavName);

      if (!setBuilder.isEmpty()) {
        setBuilder.append(", ");
      }
      DataTypeDefinition dataType = oavDef.getEntityOavDefinition().getDataType();
      String setValue = SqlLiterals.format(dataType, slice.getOavs().get(oavName));
      setBuilder.append("\"").append(((ColumnFieldDefinitionWanderlustEntityOav)oavDef.getMapping()).getColumnName()).append("\"")
          .append("=")
          .append(dataType.isNumeric() ? setValue : setValue == null ? null : ("'" + setValue + "'"));
    }

    String sql;
    if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)) {
      // By-name updates target the mapping's table name, while by-name deletes use the data
      // source's table.
      sql = String.format(UPDATE_BY_TABLE_NAME_PATTERN, idOavMapping.getTableName(), setBuilder,
          idOavMapping.getColumnName(),
          idOavDef.getEntityOavDefinition().getDataType().isNumeric() ? numericLiteral(idOav.toString()) : ("'" + idOav.toString().replace("'", "''") + "'"));
    } else {
      // The key column is used three times: for the outer match, for the subquery's selected
      // column and for the subquery's filter on the id.
      sql = String.format(UPDATE_BY_QUERY_PATTERN, idOavMapping.getTableName(), setBuilder,
          idOavMapping.getColumnName(), idOavMapping.getColumnName(),
          ((RelationalDatabaseDataSourceDefinition) def.getDataSourceDefinition()).getQuery(), idOavMapping.getColumnName(),
          idOavDef.getEntityOavDefinition().getDataType().isNumeric() ? numericLiteral(idOav.toString()) : ("'" + idOav.toString().replace("'", "''") + "'"));
    }

    try {
      close();
      conn = getConnection(def, entityContext.getExecutionContext().getApp());
      ps = conn.prepareStatement(sql);
      ps.executeUpdate();
      close();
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
  public void delete(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, Object idOav) throws Exception {

    var idOavDef = def.getOavs().get(def.getKeyOav());
    var idOavMapping = (ColumnFieldDefinitionWanderlustEntityOav) idOavDef.getMapping();

    String sql;
    // The id literal follows the same numeric or quoted rule as the cursor values.
    if (getSqlQueryBuilding(def).equals(SqlQueryBuilding.byName)) {
      sql = String.format(DELETE_BY_TABLE_NAME_PATTERN,
          ((RelationalDatabaseDataSourceDefinition) def.getDataSourceDefinition()).getTable(),
          idOavMapping.getColumnName(),
          idOavDef.getEntityOavDefinition().getDataType().isNumeric() ? numericLiteral(idOav.toString()) : ("'" + idOav.toString().replace("'", "''") + "'"));
    } else {
      sql = String.format(DELETE_BY_QUERY_PATTERN,
          idOavMapping.getTableName(),
          idOavMapping.getColumnName(),
          idOavMapping.getColumnName(),
          ((RelationalDatabaseDataSourceDefinition) def.getDataSourceDefinition()).getQuery(),
          idOavMapping.getColumnName(),
          idOavDef.getEntityOavDefinition().getDataType().isNumeric() ? numericLiteral(idOav.toString()) : ("'" + idOav.toString().replace("'", "''") + "'"));
    }

    try {
      close();
      conn = getConnection(def, entityContext.getExecutionContext().getApp());
      ps = conn.prepareStatement(sql);
      ps.executeUpdate();
      close();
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
  public void check(EntityRepositoryContext entityContext, WanderlustEntitySliceDefinition def, Object oav) throws Exception {
    // Loads only the key column; an absent row is reported with the debug titles of the attribute
    // and the entity.
    var slice = findById(entityContext.getExecutionContext(), def, List.of(def.getKeyOav()), oav);
    if (slice == null) {
      throw new Exception("The value of attribute " + entityContext.getDebug().getDebugOav().getTitle() + " of entity "
          + entityContext.getDebug().getDebugEntity().getTitle() + " isn't valid");
    }
  }

  private Connection getConnection(WanderlustEntitySliceDefinition def, App app) throws java.sql.SQLException {
    // The data source is looked up by id in the app; its URI is prefixed with "jdbc:", and each
    // call opens a new connection.
    RelationalDatabaseDataSource ds = app.getDataSources().get(def.getDataSourceDefinition().getId()).asRelationalDatabase();
    return java.sql.DriverManager.getConnection(JDBC_PROTOCOL + ds.getUri(), ds.getUsername(), ds.getPassword());
  }

  private SqlQueryBuilding getSqlQueryBuilding(WanderlustEntitySliceDefinition def) throws Exception {
    var name = ((RelationalDatabaseDataSourceDefinition) def.getDataSourceDefinition()).getTable();
    var query = ((RelationalDatabaseDataSourceDefinition) def.getDataSourceDefinition()).getQuery();

    // A definition must name a table or give a query; blank text counts as missing.
    if ((name == null || name.isBlank()) && (query == null || query.isBlank())) {
      throw new Exception("One of these attributes: name or query, must contain a value");
    }
    // When both are set, the table name wins.
    return name == null || name.isBlank() ? SqlQueryBuilding.byQuery : SqlQueryBuilding.byName;
  }

  /**
   * Requested attributes that this slice does not define are skipped, but at least one must map to
   * a column.
   */
  private String getQuerySelectedField(WanderlustEntitySliceDefinition def, List<String> oavList) throws Exception {
    var selectedFields = new java.util.ArrayList<String>();
    for (var oav : oavList) {
      if (def.getOavs().containsKey(oav)) {
        selectedFields.add(
            '"' + ((ColumnFieldDefinitionWanderlustEntityOav) def.getOavs().get(oav).getMapping())
                .getColumnName() + '"');
      }
    }
    if (selectedFields.isEmpty()) {
      throw new Exception("No selected field found");
    }
    // Joined with commas and no spaces, each column name quoted.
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

}
