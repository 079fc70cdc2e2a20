/*
 * Reads DiscoGS records over HTTP as read-only entity slices. find and findMany call the endpoint
 * named in the slice definition's WebService annotation, adding the "token" service parameter, and
 * map each element of the JSON "results" array to a slice through manageFields. findById fetches
 * that same list and scans it for the element whose id matches. For fields that carry a secondary
 * service, manageFields makes one extra request per record, built by detailRequest, and reads the
 * field from that detail response. create, update, delete and check always throw, and close does
 * nothing.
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
    public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception {
        WebService wsAnnotation = def.getDataSourceDefinition().asWebServiceDataSource().getWebServiceAnnotation();
        Map<String, String> serviceParameters = getServiceParameters(wsAnnotation.serviceParameters());
        // The endpoint is expected to already carry a query string, since the token is joined with
        // "&"; for example, an endpoint ending in "?type=release" becomes
        // "...?type=release&token=T".
        String url = def.getDataSourceDefinition().asWebServiceDataSource().getWebServiceAnnotation().endpoint()+"&token="+serviceParameters.get("token");
        JSONObject resultSet = httpRequest(url, wsAnnotation.method());

        // Ids are compared as strings, so a numeric JSON id 123 matches an oavId whose value
        // prints as "123"; the first matching element wins and is mapped in detail mode.
        for (int i=0; i < resultSet.getJSONArray("results").length(); i++) {
            String id = String.valueOf(resultSet.getJSONArray("results").getJSONObject(i).get("id"));
            if (oavId.getValue().toString().equals(id)) {
                return manageFields(def, resultSet.getJSONArray("results").getJSONObject(i), true);
            }
        }

        // Reached when no element matches, including when "results" is empty.
        throw new Exception("Not found");
    }

    @Override
    public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception {
        // Delegates to find, so the result is the whole list from the endpoint rather than a
        // selection narrowed by oavIds.
        return find(executionContext, entityContext, def, oavList);
    }

    @Override
    public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList) throws Exception {
        WebService wsAnnotation = def.getDataSourceDefinition().asWebServiceDataSource().getWebServiceAnnotation();

        Map<String, String> serviceParameters = getServiceParameters(wsAnnotation.serviceParameters());
        String url = wsAnnotation.endpoint()+"&token="+serviceParameters.get("token");
        JSONObject responseJson = httpRequest(url, wsAnnotation.method());

        return manageListResultSet(def, responseJson).iterator();
    }

    @Override
    public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception {
        throw new Exception("Creation of the entity "+def.getType()+def.getParameter()+" is not permitted");
    }

    @Override
    public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception {
        throw new Exception("Updating of the entity "+def.getType()+def.getParameter()+" is not permitted");
    }

    @Override
    public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav idOav) throws Exception {
        throw new Exception("Deletion of the entity "+def.getType()+def.getParameter()+" is not permitted");
    }

    @Override
    public void close() throws Exception {

    }

    /**
     * Builds a new HttpClient on every call and sends either a GET or a POST with an empty body,
     * matching the method string case-sensitively.
     */
    private JSONObject httpRequest(String url, String method) throws Exception {
        JSONObject responseJson = null;
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> response = null;

        if (method.equals("GET")) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .GET()
                    .build();

            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        else if (method.equals("POST")) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(url))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();

            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }

        int code = response.statusCode();
        // Statuses 200 through 300 inclusive count as success and the body must parse as a JSON
        // object; any other status throws a generic message that does not include the code.
        if (code >= 200 && code <= 300) {
            responseJson = new JSONObject(response.body());
            return responseJson;
        }

        throw new Exception("Error on send http request to DiscoGS");
    }

    /**
     * Builds one slice from one JSON record by walking every OAV in the definition; isDetail
     * decides whether secondary-service fields are fetched for all such OAVs or only for those
     * marked showInList.
     */
    private EntitySlice manageFields(EntitySliceDefinition def, JSONObject record, Boolean isDetail) throws Exception {
        // Holds the detail response for this record so that several secondary fields share one
        // request instead of issuing one each.
        JSONObject detailJson = null;
        EntitySlice slice = new EntitySlice();
        for (String oavName : def.getOavs().keySet()) {
            OavDefinition oavDef = def.getOavs().get(oavName);

            EntityOav oav = new EntityOav();
            oav.setType(oavDef.getEntityType());
            oav.setParameter(oavDef.getEntityParameter());

            // The JSON path is used as a plain top-level key of the record or detail object, not
            // evaluated as a nested path.
            String jsonPath = oavDef.getMapping().asJsonPathField().getJsonPath().getPath();

            String id = String.valueOf(record.get("id"));
            String value = "";
            if (oavDef.getMapping().asJsonPathField().getSecondaryServiceField() != null) {
                // In list mode this skips fields not marked showInList, which leaves their value
                // as the empty string and avoids a detail request for each row.
                if (isDetail || oavDef.getMapping().asJsonPathField().getSecondaryServiceField().isShowInList()) {
                    if (detailJson == null) {
                        detailJson = detailRequest(def.getDataSourceDefinition().asWebServiceDataSource().getSecondaryService(), id);
                    }

                    // A key missing from the detail response leaves the value as "", and an array
                    // value is reduced to its first element.
                    if (detailJson.has(jsonPath)) {
                        Object obj = detailJson.get(jsonPath);
                        if (obj instanceof JSONArray) {
                            obj = detailJson.getJSONArray(jsonPath).get(0);
                        }
                        value = String.valueOf(obj);
                    }
                }
            }
            else {
                // Plain fields are read straight from the list record; org.json's get throws a
                // JSONException when the key is absent.
                Object obj = record.get(jsonPath);
                value = String.valueOf(obj);
            }

            // The value of the definition's key OAV also becomes the slice code.
            if (oavName.equals(def.getKeyOav())) {
                slice.setCode(value);
            }

            oav.setValue(value);

            slice.getOavs().put(oavName, oav);
        }

        return slice;
    }

    /**
     * Uses the first service parameter's value as the token and then replaces bracketed
     * placeholders with the record id; for example, "…/releases/[id]" with id 42 becomes
     * "…/releases/42?token=T".
     */
    private JSONObject detailRequest(SecondaryService secondaryService, String id) throws Exception {
        String url = secondaryService.endpoint()+"?token="+secondaryService.serviceParameters()[0].value();

        // Parameters
        Pattern p = Pattern.compile("\\[(.*?)\\]");
        Matcher m = p.matcher(url);

        // Each placeholder found is replaced everywhere it occurs, whatever name appears inside
        // the brackets.
        while (m.find()){
            url = url.replace("["+m.group(1)+"]", id);
        }

        return httpRequest(url, secondaryService.method());
    }

    private List<EntitySlice> manageListResultSet(EntitySliceDefinition def, JSONObject resultSet) throws Exception {
        List<EntitySlice> result = new ArrayList<>();
        for (int i=0; i < resultSet.getJSONArray("results").length(); i++) {
            result.add(manageFields(def, resultSet.getJSONArray("results").getJSONObject(i), false));
        }

        return result;
    }

    /**
     * Turns annotation parameters into a name-to-value map; when two parameters share a name, the
     * later one overwrites the earlier.
     */
    public static HashMap<String, String> getServiceParameters(ServiceParameter[] parameters) {
        HashMap<String, String> map = new HashMap<>();
        for (ServiceParameter parameter: parameters) {
            map.put(parameter.name(), parameter.value());
        }

        return map;
    }

    @Override
    public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav oav) throws Exception {
        throw new Exception("Checks of the entity "+def.getType()+def.getParameter()+" is not permitted");
    }
}
