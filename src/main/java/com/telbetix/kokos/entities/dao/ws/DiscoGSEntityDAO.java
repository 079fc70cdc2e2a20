/*
 * Reads entities from a remote JSON web service described by a WebService annotation on the slice
 * definition. find sends the main endpoint request with a token parameter, then maps every element
 * of the response's results array into a slice through manageFields. findById sends the same
 * request and scans results for an id equal to the searched value. Fields mapped to a secondary
 * service trigger one extra detail request per record, with bracketed placeholders in its URL
 * replaced by the record id. Writes and checks always throw, and no state is held between calls.
 */
package com.telbetix.kokos.entities.dao.ws;

import com.telbetix.kokos.entities.annotations.SecondaryService;
import com.telbetix.kokos.entities.annotations.ServiceParameter;
import com.telbetix.kokos.entities.annotations.WebService;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoGSEntityDAO extends AbstractEntityDAO {
	
	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			List<String> oavList, EntityOav oavSearched) throws Exception {
		
		// Get the main service
		WebService ws = classDefinition.getDataSourceDefinition().asWebServiceDataSource().getWebServiceAnnotation();

		Map<String, String> serviceParametersMap = DiscoGSEntityDAO.getServiceParameters(ws.serviceParameters());	
		
		JSONObject jsonObject;
		// The token is joined with an ampersand, so the endpoint is expected to already carry a
		// query string. A missing token parameter puts the text null into the URL.
		String url = classDefinition.getDataSourceDefinition().asWebServiceDataSource().getWebServiceAnnotation().endpoint() +
				"&token=" + serviceParametersMap.get("token");

		jsonObject = httpRequest(url, ws.method());
		
		// The whole list is fetched and searched locally. Ids are compared as text, so a numeric
		// id 123 matches a searched value whose toString is "123". The first match is mapped in
		// detail mode, which may issue a secondary request.
		for (int i=0; i<jsonObject.getJSONArray("results").length(); i++) {
			String id = String.valueOf(jsonObject.getJSONArray("results").getJSONObject(i).get("id"));
			if (oavSearched.getValue().toString().equals(id)) {
				return manageFields(classDefinition, jsonObject.getJSONArray("results").getJSONObject(i), true);
			}
		}
		// Reached when no element of results has the searched id, including when results is empty.
		throw new Exception("Not found");
	}

	/**
	 * The searched values are ignored, so every record from the main endpoint is returned exactly
	 * as find would return it.
	 */
	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			List<String> oavList, List<EntityOav> oavsSearched) throws Exception {
		/* Not implements yet */
		return this.find(executionContext, context, classDefinition, oavList);
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			List<String> oavList) throws Exception {

		// Get the main service
		WebService ws = classDefinition.getDataSourceDefinition().asWebServiceDataSource().getWebServiceAnnotation();

		JSONObject jsonObject;
		Map<String, String> serviceParametersMap = DiscoGSEntityDAO.getServiceParameters(ws.serviceParameters());	
		
		String url = ws.endpoint() + "&token=" + serviceParametersMap.get("token");

		jsonObject = httpRequest(url, ws.method());

		// Records are mapped in list mode, so secondary-service fields are only fetched when they
		// are marked to show in lists.
		return manageListResultSet(classDefinition, jsonObject).iterator();
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntitySlice entitySliceToCreate) throws Exception {
		throw new Exception("Creation of the entity " + classDefinition.getType()
				+ classDefinition.getParameter() + " is not permitted");
	}

	@Override
	public void update(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntitySlice entitySliceToUpdate) throws Exception {
		throw new Exception("Updating of the entity " + classDefinition.getType()
				+ classDefinition.getParameter() + " is not permitted");
	}

	@Override
	public void delete(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntityOav idOav) throws Exception {
		throw new Exception("Deletion of the entity " + classDefinition.getType()
				+ classDefinition.getParameter() + " is not permitted");
	}

	@Override
	public void close() throws Exception {
				
	}
	
	private JSONObject httpRequest(String url, String method) throws Exception {
		JSONObject resultSet = null;
		// A new client is created for each request, and the call blocks until the whole body
		// arrives as a string.
		HttpClient httpClient = HttpClient.newHttpClient();
		java.net.http.HttpResponse<String> response = null;
		if (method.equals("GET")) {
			HttpRequest requestJson = HttpRequest.newBuilder()
					.uri(new URI(url))
					.GET()
					.build();
			response = httpClient.send(requestJson, HttpResponse.BodyHandlers.ofString());
		} else if (method.equals("POST")) {
			HttpRequest requestJson = HttpRequest.newBuilder()
					.uri(new URI(url))
					.POST(HttpRequest.BodyPublishers.noBody())
					.build();
			response = httpClient.send(requestJson, HttpResponse.BodyHandlers.ofString());
		
		}
		int statusCode = response.statusCode();
		// Status codes from 200 through 300 are accepted; any other status raises an exception
		// before the body is parsed as a JSON object.
		if (statusCode < 200 || statusCode > 300) {
			throw new Exception ("Error on send http request to DiscoGS");
		} else {
			resultSet  = new JSONObject(response.body());	
		}
		return resultSet;
	}
	
	/**
	 * Each attribute of the definition is filled from the record. Plain fields read the record key
	 * named by the mapping's JSON path, while secondary fields read the detail object. In list
	 * mode (isDetail false), a secondary field not shown in lists keeps an empty string. The key
	 * attribute's value also becomes the slice code.
	 */
	private EntitySlice manageFields(EntitySliceDefinition classDefinition, JSONObject jsonObject, Boolean isDetail) throws Exception {
		JSONObject detailJsonObject = null;
		EntitySlice slice = new EntitySlice();

		for (String oavName : classDefinition.getOavs().keySet()) {
			OavDefinition oavDefinition = classDefinition.getOavs().get(oavName);
			EntityOav oav = new EntityOav();
			oav.setType(oavDefinition.getEntityType());
			oav.setParameter(oavDefinition.getEntityParameter());
			String path = oavDefinition.getMapping().asJsonPathField().getJsonPath().getPath();
			// The record id is read for every attribute and feeds the detail request; org.json get
			// throws if the record has no id key.
			String id =String.valueOf(jsonObject.get("id"));
			String value = "";
			if (oavDefinition.getMapping().asJsonPathField().getSecondaryServiceField() != null) {
				if (isDetail ||  oavDefinition.getMapping().asJsonPathField().getSecondaryServiceField().isShowInList()) {
					// The detail object is fetched at most once per record and reused for every
					// later secondary field.
					if (detailJsonObject == null) {
						detailJsonObject = detailRequest(classDefinition.getDataSourceDefinition().asWebServiceDataSource()
									.getSecondaryService(), id);				
					}
					if (detailJsonObject.has(path)) {
						Object object = detailJsonObject.get(path);
						// An array contributes its first element, so a path holding ["a","b"]
						// yields "a"; an empty array makes get(0) throw.
						if (object instanceof JSONArray) {
							object = detailJsonObject.getJSONArray(path).get(0);
						} 
						value = String.valueOf(object);
					}
				}
			} else {
				// Unlike the secondary case, a missing key here throws rather than leaving the
				// value empty.
				Object object = jsonObject.get(path);
				value = String.valueOf(object);
			}
			
			if (oavName.equals(classDefinition.getKeyOav())) {
				slice.setCode(value);
			}
			oav.setValue(value);
			slice.getOavs().put(oavName, oav);
		} 		

		return slice;
	}
	
	private JSONObject detailRequest(SecondaryService secondaryService, String id) throws Exception {

		// The token is taken from the first service parameter by position and joined with a
		// question mark, so the secondary endpoint is expected to have no query string yet.
		String url = secondaryService.endpoint() + "?token=" + secondaryService.serviceParameters()[0].value();
		 
		// Replace every [placeholder] in the endpoint with the record id
		Pattern pattern = Pattern.compile("\\[(.*?)\\]");
	    Matcher matcher = pattern.matcher(url);
	    // With id 7, an endpoint ending in /releases/[id] becomes one ending in /releases/7, and
	    // any other bracketed name also receives 7.
	    while (matcher.find()) {
			url = url.replace("[" + matcher.group(1) + "]", id);
	    }	
		return httpRequest(url, secondaryService.method());

	}
	
	private List<EntitySlice> manageListResultSet(EntitySliceDefinition classDefinition, JSONObject jsonObject) throws Exception {

		List<EntitySlice> result = new ArrayList<>();
		for (int i=0; i<jsonObject.getJSONArray("results").length(); i++) {
			result.add(manageFields(classDefinition, jsonObject.getJSONArray("results").getJSONObject(i), false));
			
		}
		return result;
  	}
	
	/**
	 * A later parameter with the same name overwrites an earlier one.
	 */
	public static HashMap<String, String> getServiceParameters (ServiceParameter[] serviceParameters) {
		HashMap<String, String> map = new HashMap<String, String> ();
		for (ServiceParameter serviceParameter : serviceParameters) {
			map.put(serviceParameter.name(), serviceParameter.value());
		}
		return map;
	}

	@Override
	public void check(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntityOav oavSearched) throws Exception {
		throw new Exception("Checks of the entity " + classDefinition.getType()
				+ classDefinition.getParameter() + " is not permitted");
	}



}
