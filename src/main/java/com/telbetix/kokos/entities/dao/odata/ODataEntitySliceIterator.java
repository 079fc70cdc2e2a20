package com.telbetix.kokos.entities.dao.odata;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An iterator that wraps an OData response ('value' or 'd.results') and
 * converts each element into an EntitySlice.
 */
public class ODataEntitySliceIterator implements Iterator<EntitySlice> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ODataEntitySliceIterator.class);
    private final EntitySliceDefinition def;
    private final List<String> oavList;
    private Iterator<JsonNode> responseIterator;

    /**
     * Constructor for the iterator from a response.
     *
     * @param def      The definition of the slice to iterate.
     * @param oavList  The list of requested OAV attributes.
     * @param rootNode The root JsonNode of the OData response.
     */
    public ODataEntitySliceIterator(EntitySliceDefinition def, List<String> oavList, JsonNode rootNode) {
        this.def = def;
        this.oavList = oavList;

        // Handle case where root node is null or missing
        if (rootNode == null || rootNode.isMissingNode()) {
            LOGGER.warn("Root JSON node is null or missing. Iterator will be empty.");
            this.responseIterator = Collections.emptyIterator();
            return;
        }

        String odataVersion = def.getDataSourceDefinition().asOdataServiceDataSource().getOdataVersion();
        buildJsonIterator(rootNode, odataVersion);
    }

    /**
     * Analyzes the OData response structure (V2 or V4) to extract the node
     * containing the record collection and prepares the iterator.
     *
     * @param rootNode     The root of the JSON response.
     * @param odataVersion The OData version ("2" or "4" or null).
     */
    private void buildJsonIterator(JsonNode rootNode, String odataVersion) {
        JsonNode dataNode;

        // Only the exact string "2" selects V2 parsing; null or any other version is handled as
        // V4.
        if ("2".equals(odataVersion)) {
            // OData V2 has two possible formats:
            // 1. { "d": { "results": [...] } } (feed)
            // 2. { "d": { ... } } (single entity)
            dataNode = rootNode.path("d");
            // Without "results", the "d" object itself is treated as one entity.
            if (dataNode.has("results")) { // If there's a "results" array, use it.
                dataNode = dataNode.path("results");
            }
        } else {
            // OData V4 typically has { "value": [...] }
            if (rootNode.has("value")) {
                dataNode = rootNode.path("value");
            } else {
                // If no "value" node, assume the root is the data node (single entity)
                dataNode = rootNode;
            }
        }

        // Reached for V2 when "d" is absent; V4 always has a node because it falls back to the
        // root.
        if (dataNode.isMissingNode()) {
            LOGGER.warn("The data node ('d.results' for V2 or 'value' for V4) is missing or is not an array. Iterator will be empty.");
            this.responseIterator = Collections.emptyIterator();
        } else if (dataNode.isArray()) {
            // If the data node is an array, iterate through its elements.
            this.responseIterator = dataNode.elements();
        } else {
            // If the data node is a single object, create an iterator over a single-element list.
            this.responseIterator = Collections.singletonList(dataNode).iterator();
        }
    }

    @Override
    public boolean hasNext() {
        return responseIterator.hasNext();
    }

    @Override
    public EntitySlice next() {
        // Follows the Iterator contract by throwing once the elements are used up.
        if (!hasNext()) {
            throw new NoSuchElementException("No more elements in the OData iterator.");
        }

        JsonNode currentNode = responseIterator.next();
        EntitySlice slice = new EntitySlice();

        for (String oavName : oavList) {
            OavDefinition oavDef = def.getOavs().get(oavName);
            // Unknown oavs are logged and skipped, so a slice may hold fewer oavs than requested.
            if (oavDef == null) {
                LOGGER.warn("No OAV definition found for '{}'. Skipping this attribute.", oavName);
                continue;
            }

            EntityOav oav = new EntityOav();
            oav.setType(oavDef.getEntityType());
            oav.setParameter(oavDef.getEntityParameter());

            // Retrieve the JSON path from the OAV definition (e.g., /usertypecode).
            // Ensure the path is absolute for the .at() method to work relative to the current node.
            String jsonPath = oavDef.getMapping().asJsonPathField().getJsonPath().getPath();
            // JsonNode.at needs a JSON Pointer starting with "/"; "usertypecode" becomes
            // "/usertypecode".
            if (!jsonPath.startsWith("/")) {
                jsonPath = "/" + jsonPath;
            }

            JsonNode valueNode = currentNode.at(jsonPath);

            // An OData attribute could explicitly contain the value "null". In this case,
            // valueNode.asText("") returns "null". This check maps it to an empty string.
            oav.setValue(valueNode.isNull() ? "" : valueNode.asText(""));
            slice.getOavs().put(oavName, oav);
        }
        return slice;
    }
}
