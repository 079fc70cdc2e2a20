/*
 * Reads entity slices from an HTTP JSON service described by the WebService annotation on the
 * slice definition, and refuses every create, update and delete. findById and find build a URL
 * from the annotation's endpoint. httpRequest then gets a bearer token through getAccessToken,
 * using the annotation's service parameters as the form body, and sends a GET or a POST.
 * manageFields maps the JSON reply to a slice by resolving each OAV's JsonPath with
 * getObjFromJsonPath; find first splits a list reply through manageListResultSet. No state is kept
 * between calls.
 */
package com.telbetix.kokos.entities.dao.ws;

import com.telbetix.kokos.entities.annotations.JsonPath;
import com.telbetix.kokos.entities.annotations.ServiceParameter;
import com.telbetix.kokos.entities.annotations.WebService;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so each call builds its own HttpClient and requests its own token.
 */
public class IlariEntityDAO extends AbstractEntityDAO {

	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception {
		WebService wsAnnotation = def.getDataSourceDefinition().asWebServiceDataSource().getWebServiceAnnotation();
		Map<String, String> serviceParameters = getServiceParameters(wsAnnotation.serviceParameters());
		// The id goes in as one encoded path segment: endpoint E and id "a b" give "E/a%20b".
		String url = wsAnnotation.endpoint() + "/" + encodePathSegment(oavId.getValue().toString());
		JSONObject resultSet = httpRequest(serviceParameters, url, wsAnnotation.method());
		return manageFields(def, resultSet, true);
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception {
		return null;
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList) throws Exception {
		WebService wsAnnotation = def.getDataSourceDefinition().asWebServiceDataSource().getWebServiceAnnotation();
		Map<String, String> serviceParameters = getServiceParameters(wsAnnotation.serviceParameters());
		String url = wsAnnotation.endpoint();
		// Only the value of the first filter is used, whatever that filter is, and it is sent as
		// the patient query parameter. A null or empty filter list fetches the endpoint with no
		// query.
		if (entityContext.getFilters() != null && !entityContext.getFilters().isEmpty()) {
			String code = entityContext.getFilters().get(0).getValue().toString();
			url += "?patient=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
		}
		JSONObject responseJson = httpRequest(serviceParameters, url, wsAnnotation.method());
		// The reply must be an object holding an "entry" array; anything else yields no slices.
		return manageListResultSet(def, responseJson).iterator();
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, EntitySlice slice) throws Exception {
		// create, update and delete each throw unconditionally, so this DAO can only read.
		throw new Exception(
				"Creation of the entity " + def.getType() + def.getParameter() + " is not permitted"); //$NON-NLS-1$
	}

	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntitySlice slice) throws Exception {
		throw new Exception(
				"Updating of the entity " + def.getType() + def.getParameter() + " is not permitted"); //$NON-NLS-1$
	}

	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav idOav) throws Exception {
		throw new Exception(
				"Deletion of the entity " + def.getType() + def.getParameter() + " is not permitted"); //$NON-NLS-1$
	}

	/**
	 * Nothing to release, because no client or connection outlives a call.
	 */
	@Override
	public void close() throws Exception {
	}

	private static String encodePathSegment(String value) {
		// URLEncoder does form encoding and turns spaces into "+", which a path does not read as a
		// space. A literal "+" is already "%2B", so only the encoded spaces become "%20".
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static HashMap<String, String> getServiceParameters(ServiceParameter[] p) {
		HashMap<String, String> map = new HashMap<String, String>();
		// With a repeated name, the later value overwrites the earlier one. An empty array gives
		// an empty map.
		for (ServiceParameter parameter : p) {
			map.put(parameter.name(), parameter.value());
		}
		return map;
	}

	private String getAccessToken(Map<String, String> serviceParameters) throws Exception {
		String token = "";
		// Every service parameter becomes a form field, so {a=1, b=2} gives "a=1&b=2" in HashMap
		// iteration order. Values are not URL-encoded here.
		String form = serviceParameters.entrySet().stream()
				.map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("&"));
		HttpClient client = HttpClient.newHttpClient();
		String url = "https://auth-server.example/oauth2/default/token"; //$NON-NLS-1$
		try {
			HttpRequest request = HttpRequest.newBuilder()
					.uri(new URI(url))
					.headers("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form))
					.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			int code = response.statusCode();
			if (code < 200 || code > 300) {
				throw new Exception("Error on send http request to Ilari"); //$NON-NLS-1$
			}
			JSONObject responseJson = new JSONObject(response.body());
			// A body without "access_token" throws JSONException, which is not caught here and
			// reaches httpRequest.
			token = responseJson.getString("access_token");
		} catch (URISyntaxException | InterruptedException | IOException e) {
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Any failure, including a status outside 200 to 300 and token errors, is rethrown as a
	 * RuntimeException with the cause attached. A method other than GET or POST leaves response
	 * null, and the status read then fails into the same exception.
	 */
	private JSONObject httpRequest(Map<String, String> serviceParameters, String url, String method) {
		JSONObject responseJson = null;
		HttpClient client = HttpClient.newHttpClient();
		HttpResponse<String> response =null;
		HttpRequest request;

		try {
			if(method.equals("GET")) {
				request = HttpRequest.newBuilder()
						.uri(new URI(url))
						.headers("Authorization", "Bearer " + getAccessToken(serviceParameters))
						.GET()
						.build();
				response = client.send(request, HttpResponse.BodyHandlers.ofString());
			}
			else if(method.equals("POST")) { //POST method
				request = HttpRequest.newBuilder()
						.uri(new URI(url))
						.headers("Authorization", "Bearer " + getAccessToken(serviceParameters))
						.POST(HttpRequest.BodyPublishers.noBody())
						.build();
				response = client.send(request, HttpResponse.BodyHandlers.ofString());
			}

			int code = response.statusCode();
			if (code < 200 || code > 300) {
				throw new Exception("Error on send http request to Ilari"); //$NON-NLS-1$
			}
			// The body must be a JSON object; a top-level array makes the constructor throw.
			responseJson = new JSONObject(response.body());

		} catch (Exception e) {
			throw new RuntimeException("Error on send http request to Ilari", e); //$NON-NLS-1$
		}
		return responseJson;
	}

	private EntitySlice manageFields(EntitySliceDefinition def, JSONObject record, Boolean isDetail) throws Exception {
		EntitySlice slice = new EntitySlice();
		// OAVs without a JsonPath mapping are left out of the slice.
		for (String oavName : def.getOavs().keySet()) {
			OavDefinition oavDef = def.getOavs().get(oavName);
			JsonPath jsonPathAnnotation = oavDef.getMapping().asJsonPathField().getJsonPath();

			if (jsonPathAnnotation != null) {
				String jsonPath = oavDef.getMapping().asJsonPathField().getJsonPath().path();
				String value = "";

				Object obj = getObjFromJsonPath(record, jsonPath);
				// JSONObject.get throws on a missing key, so obj is null only for paths with no
				// segments, which becomes the text "null".
				value = String.valueOf(obj);

				// References such as "Patient/123" are cut down to the bare id "123".
				if(value.startsWith("Patient/")) {
					value = value.replace("Patient/", "");
				}
				EntityOav oav = new EntityOav();
				oav.setType(oavDef.getEntityType());
				oav.setParameter(oavDef.getEntityParameter());
				oav.setValue(value);
				slice.getOavs().put(oavName, oav);

				// The key OAV's value also becomes the slice code.
				if (oavName.equals(def.getKeyOav())) {
					slice.setCode(value);
				}
			}
		}
		return slice;
	}


	private Object getObjFromJsonPath(JSONObject record, String jsonPath) {

		List<String> elements = new ArrayList<String>();
		if(jsonPath.contains(".")) {
			elements = Arrays.asList(jsonPath.split("\\."));
		}
		else {
			elements.add(jsonPath);
		}

		// "subject.reference" takes the object "subject", then returns its "reference" value.
		// "name[2].family" takes element 2 of the array "name", then reads "family".
		for (int i = 0; i < elements.size(); i++) {
			if (i == elements.size() - 1) {
				// The last segment is read with get as written, so brackets in it are not parsed.
				return record.get(elements.get(i));
			} else if (elements.get(i).contains("[")) {
				int index = 0;
				Pattern pattern = Pattern.compile("\\[(.*?)\\]");
				Matcher m = pattern.matcher(elements.get(i));
				// If a segment has several brackets, the last one sets the index: "a[1][2]" uses
				// index 2 of array "a".
				while (m.find()) {
					index = Integer.parseInt(m.group(1));
				}

				record = record.getJSONArray(elements.get(i).substring(0, elements.get(i).indexOf("["))).getJSONObject(index);
			} else {
				record = record.getJSONObject(elements.get(i));
			}
		}
		// Reached only when splitting leaves no segments, as with the path ".".
		return null;
	}

	private List<EntitySlice> manageListResultSet(EntitySliceDefinition def, JSONObject resultSet) throws Exception {
		List<EntitySlice> result = new ArrayList<>();
		try {
			if (resultSet != null) {
				// A JSONException from any entry stops the loop, and the slices already built are
				// still returned.
				for (int i = 0; i < resultSet.getJSONArray("entry").length(); i++) {
					result.add(manageFields(def, resultSet.getJSONArray("entry").getJSONObject(i).getJSONObject("resource"), false));
				}
			}
		} catch (JSONException e) {
			// a response without entries yields an empty list
		}
		return result;
	}

}
