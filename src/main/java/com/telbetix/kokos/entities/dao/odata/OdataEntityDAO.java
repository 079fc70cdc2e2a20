/*
 * Turns each read into one synchronous HTTP GET. findById and findMany replace the context's
 * filters with a single filter on the key OAV and delegate to find, and check reuses findById.
 * find builds the query string from the source's raw parameters and the converted filters, fails
 * on any non-2xx status, and hands the parsed JSON tree to ODataEntitySliceIterator. No client or
 * connection outlives a call.
 */
package com.telbetix.kokos.entities.dao.odata;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.ODataServiceSourceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Read-only slices of an OData service: the entity set at the definition's api URL is read with
 * GET, its parameters and the slice's filters ($filter) in the query string, and the JSON answer
 * (V2 d.results or V4 value) becomes slices. Creation, update and deletion are refused.
 */
public class OdataEntityDAO extends AbstractEntityDAO {

	/**
	 * Shared by every call to parse response bodies into JSON trees.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			List<String> oavList, EntityOav id) throws Exception {
		// This overwrites any filters already set on the caller's context with one equals filter
		// on the key, and returns the first slice or null when the service returns none.
		entityContext.setFilters(List.of(keyFilter(def, FilterModel.Operator.equals, id.getValue())));
		Iterator<EntitySlice> it = find(executionContext, entityContext, def, oavList);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			List<String> oavList, List<EntityOav> ids) throws Exception {
		// The ids become an inlist filter on the key. Each value is sent as a string: ids 7 and 9
		// give the list ["7", "9"].
		entityContext.setFilters(List.of(keyFilter(def, FilterModel.Operator.inlist, ids.stream().map(id -> id.getValue().toString()).toList())));
		return find(executionContext, entityContext, def, oavList);
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			List<String> oavList) throws Exception {
		ODataServiceSourceDefinition source = def.getDataSourceDefinition().asOdataServiceDataSource();
		List<String> query = new ArrayList<>();
		// A null or blank parameter string is left out. Otherwise it is appended as written,
		// without encoding, for example "$top=50".
		if (source.getParameters() != null && !source.getParameters().isBlank()) {
			query.add(source.getParameters());
		}
		// A null context or an empty filter list sends no $filter. When the converter returns
		// null, no filter is sent either.
		if (entityContext != null && entityContext.getFilters() != null && !entityContext.getFilters().isEmpty()) {
			String filter = new ODataFilterConverter().convert(def, entityContext.getFilters());
			if (filter != null) {
				// URLEncoder writes a space as '+', which is form encoding. Replacing it with %20
				// gives query-string spacing, so Code eq 'A' becomes Code%20eq%20%27A%27.
				query.add("$filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8).replace("+", "%20"));
			}
		}
		String url = source.getApi() + (query.isEmpty() ? "" : (source.getApi().contains("?") ? "&" : "?") + String.join("&", query));
		// A new HttpClient is built on every call, and send blocks until the whole body has
		// arrived as a string.
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json").GET().build(),
				HttpResponse.BodyHandlers.ofString());
		// Integer division keeps only the status class: 204 / 100 is 2 and passes, while 404 / 100
		// is 4 and throws with the URL and the status.
		if (response.statusCode() / 100 != 2) {
			throw new Exception("OData service " + url + " answered " + response.statusCode());
		}
		// The whole body is parsed before the iterator is returned. The iterator also receives the
		// definition and the requested OAVs to build each slice.
		return new ODataEntitySliceIterator(def, oavList, MAPPER.readTree(response.body()));
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntitySlice entitySlice) throws Exception {
		// All three write operations throw. The message joins type and parameter with no
		// separator.
		throw new Exception("Creation of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntitySlice entitySlice) throws Exception {
		throw new Exception("Updating of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav id) throws Exception {
		throw new Exception("Deletion of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav id) throws Exception {
		// Only the key OAV is requested. A null result means the service has no record with that
		// key, and the message names the attribute and entity taken from the context's debug data.
		if (findById(executionContext, entityContext, def, List.of(def.getKeyOav()), id) == null) {
			throw new Exception("The value of attribute " + entityContext.getDebug().getDebugOav().getDescription()
					+ " of entity " + entityContext.getDebug().getDebugEntity().getDescription() + " isn't valid");
		}
	}

	/**
	 * There is nothing to release, because each find builds and drops its own client.
	 */
	@Override
	public void close() {
	}

	/**
	 * Builds a filter on the definition's key OAV with the given operator; the value is either a
	 * single value or a list of strings.
	 */
	private static FilterModel keyFilter(EntitySliceDefinition def, FilterModel.Operator operator, Object value) {
		FilterModel filter = new FilterModel();
		filter.setOav(def.getKeyOav());
		filter.setOperator(operator);
		filter.setValue(value);
		return filter;
	}
}
