/*
 * Reads and writes one slice of an entity in a relational table over JDBC, with a create, read,
 * update and delete method for each kind of access. Each method joins the entity type and
 * parameter into a name, turns that name into a schema-qualified table and a slice definition, and
 * fills a SQL template from DBUtils helpers. It then runs the statement on a connection taken from
 * the application in the execution context. Every method except find closes its result set,
 * statement and connection in a finally block. find hands the open result set to
 * StrikeEntityIterator and closes the resources only if building it fails.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dao.StrikeEntityIterator;
import com.telbetix.kokos.entities.EntityDefinitionManager;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.entity.EntityContext;
import com.telbetix.kokos.sdk.entity.EntityOav;
import com.telbetix.kokos.sdk.entity.EntitySlice;
import com.telbetix.kokos.sdk.entity.KokosEntityDAOService;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database handler for Strike.java entity
 */
public class StrikeSvc extends KokosEntityDAOService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StrikeSvc.class);

	/**
	 * String.format fills these templates in the order shown; for example, FIND_BY_ID_QUERY takes
	 * the selected columns, then the table, then the where condition.
	 */
	private static final String FIND_QUERY = "SELECT %s FROM %s";
	private static final String FIND_BY_ID_QUERY = "SELECT %s FROM %s WHERE %s";
	private static final String UPDATE_QUERY = "UPDATE %s SET %s WHERE %s";
	private static final String CREATE_QUERY = "INSERT INTO %s (%s) VALUES (%s)";
	private static final String DELETE_QUERY = "DELETE FROM %s WHERE %s";

	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, String id) throws Exception {

		LOGGER.info("CALL StrikeSvc.findById");

		// Recupero definizione entita
		String entityName = entityContext.getType() + entityContext.getParameter();
		// getEntitySliceDefinition splits this name after its first two characters, so the split
		// matches type and parameter only when the type is exactly two characters long.
		EntitySliceDefinition sliceDef = getEntitySliceDefinition(executionContext, entityName);

		// Recupero i campi dell'entity
		List<String> oavList = new ArrayList<>();
		// Keys are taken in the definition's own order, so the selected column list follows the
		// order in which the OAVs are declared.
		for (String k : sliceDef.getOavs().keySet()) {
			oavList.add(k);
		}

		// Costruisco query per select su db
		String tabella = DBUtils.aggiungiSchemaTabella(entityName);
		String whereID = DBUtils.getWhereCondition(tabella, id);
		String sql = String.format(FIND_BY_ID_QUERY, DBUtils.getQuerySelectedField(tabella, sliceDef, oavList), tabella, whereID);
		LOGGER.info(sql);

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			// Eseguo la query
			conn = DBUtils.getConnection(executionContext.getApp());
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			// Trasformo il risultato in slice
			Map<String, String> resMap = DBUtils.resultSetToList(rs).get(0);

			// Creo la nuova entity
			EntitySlice retSlice = new EntitySlice(id);

			// The insertion order keeps the returned OAVs in the same order as the slice
			// definition.
			LinkedHashMap<String, EntityOav> oavEntityList = new LinkedHashMap<String, EntityOav>();

			for (String k : sliceDef.getOavs().keySet()) {
				EntityOav entityOav;
				// The key OAV is filled from the requested id rather than from a column, so it
				// needs no mapping lookup.
				if (k.equals(sliceDef.getKeyOav())) {
					entityOav = new EntityOav(id);
				} else {
					// Only the first mapping of each OAV is used as the column name. A null column
					// value would make trim throw.
					String colName = sliceDef.getOavs().get(k).getMappings().get(0).asColumnField().getColumnName();
					entityOav = new EntityOav(resMap.get(colName).trim());
				}
				oavEntityList.put(k, entityOav);
			}

			retSlice.setOavs(oavEntityList);

			return retSlice;

		} catch (Exception e) {
			// Any failure, from SQL or from mapping, is rethrown as a plain Exception with the
			// original as its cause. The finally block closes resources in the reverse order of
			// opening.
			throw new Exception(e);
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			if (conn != null)
				conn.close();
		}
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext context, EntityContext entityContext, List<String> ids) throws Exception {
		LOGGER.info("CALL StrikeSvc.findMany");
		List<EntitySlice> slices = new ArrayList<>();
		// Each id runs its own query on its own connection. Results keep the order of ids, and the
		// first failing id aborts the whole call.
		for (String id : ids) {
			slices.add(findById(context, entityContext, id));
		}
		return slices.iterator();
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext) throws Exception {

		LOGGER.info("CALL StrikeSvc.find");

		// Ricavo definizione dell'entity Slice
		String entityName = entityContext.getType() + entityContext.getParameter();
		EntitySliceDefinition sliceDef = getEntitySliceDefinition(executionContext, entityName);

		// Ricavo le OAV ed i campi presenti nello slice
		LinkedHashMap<String, OavDefinition> oavs = sliceDef.getOavs();
		List<String> oavList = new ArrayList<String>();
		for (String k : oavs.keySet()) {
			oavList.add(k);
		}

		// Costruisco query per select su db
		String tabella = DBUtils.aggiungiSchemaTabella(entityName);
		// This query has no where clause, so it selects every row of the table.
		String sql = String.format(FIND_QUERY, DBUtils.getQuerySelectedField(tabella, sliceDef, oavList), tabella);
		LOGGER.info(sql);

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			conn = DBUtils.getConnection(executionContext.getApp());
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			// The result set, its statement and its connection stay open for the iterator to read
			// from. They are closed here only when setup throws.
			return new StrikeEntityIterator(sliceDef, oavList, rs, tabella);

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
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySlice slice) throws Exception {

		LOGGER.info("CALL StrikeSvc.create");

		// Recupero di definizione della slice e di tabella e libreria dell'entita'
		String entityName = entityContext.getType() + entityContext.getParameter();
		String tabella = DBUtils.aggiungiSchemaTabella(entityName);
		EntitySliceDefinition sliceDef = getEntitySliceDefinition(executionContext, entityName);

		// Costruisco query per la insert su db
		String sql = String.format(CREATE_QUERY, tabella, DBUtils.prepareInsertColumnClause(sliceDef, slice, tabella), DBUtils.prepareInsertValueClause(sliceDef, slice, tabella));
		LOGGER.info(sql);

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			// Eseguo la insert
			conn = DBUtils.getConnection(executionContext.getApp());
			ps = conn.prepareStatement(sql);
			ps.executeUpdate();

			// The slice passed in is returned unchanged; nothing is read back from the database
			// after the insert.
			return slice;

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			if (conn != null)
				conn.close();
		}
	}

	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySlice slice) throws Exception {

		LOGGER.info("CALL StrikeSvc.update");

		// Recupero di definizione della slice, tabella e libreria dell'entita' ed il valore della chiave
		String entityName = entityContext.getType() + entityContext.getParameter();
		String tabella = DBUtils.aggiungiSchemaTabella(entityName);
		// The target row is chosen by the slice's code, so the code must identify an existing row
		// for the update to change anything.
		String whereID = DBUtils.getWhereCondition(tabella, slice.getCode());
		EntitySliceDefinition sliceDef = getEntitySliceDefinition(executionContext, entityName);

		// Costruisco query per la update su db
		String sql = String.format(UPDATE_QUERY, tabella, DBUtils.prepareUpdateSetClause(sliceDef, slice, tabella), whereID);
		LOGGER.info(sql);

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			// Eseguo la update
			conn = DBUtils.getConnection(executionContext.getApp());
			ps = conn.prepareStatement(sql);
			ps.executeUpdate();

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			if (conn != null)
				conn.close();
		}
	}

	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext, String id) throws Exception {

		LOGGER.info("CALL StrikeSvc.delete");

		// Recupero di definizione di tabella e libreria dell'entita'
		String entityName = entityContext.getType() + entityContext.getParameter();
		String tabella = DBUtils.aggiungiSchemaTabella(entityName);
		String whereID = DBUtils.getWhereCondition(tabella, id);
		// Deleting needs no slice definition, only the table and the key condition.
		String sql = String.format(DELETE_QUERY, tabella, whereID);
		LOGGER.info(sql);

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			conn = DBUtils.getConnection(executionContext.getApp());
			ps = conn.prepareStatement(sql);
			ps.executeUpdate();

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Dato il nome dell'entita', recupera la definizione dello Slice
	 */
	private EntitySliceDefinition getEntitySliceDefinition(ExecutionContext executionContext, String entityName) throws Exception {

		// Recupero di definizione della slice dell'entita'
		EntityDefinition definition = EntityDefinitionManager.getDefinition(entityName.substring(0, 2), entityName.substring(2), executionContext);
		Map<String, EntitySliceDefinition> slices = EntityDefinitionManager.split(definition);
		// The slice stored under the key "StrikeSvc" is picked from the split map. If that key is
		// missing, null is returned, and findById and find then throw NullPointerException when
		// they read its OAVs.
		return slices.get("StrikeSvc");
	}

}
