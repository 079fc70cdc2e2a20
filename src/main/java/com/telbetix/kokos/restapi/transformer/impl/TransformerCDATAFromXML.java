/*
 * Pulls the content out of a CDATA section in a raw response and always returns a JSON object
 * whose single field CDATA holds it. Extracted text that parses as JSON is embedded as it is; any
 * other text is escaped and embedded as a JSON string. A null response yields {"CDATA": ""}
 * because escapeJson turns null into an empty string.
 */
package com.telbetix.kokos.restapi.transformer.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.restapi.transformer.PostTransformer;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformerCDATAFromXML implements PostTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransformerCDATAFromXML.class);

    final static String INIT_CDATA = "<![CDATA[";
    final static String END_CDATA = "]]>";

    @Override
    public String post(String rawResponse, Map<String, String> vars) {

        String extracted = null;

        if (rawResponse != null) {
            int startCData = rawResponse.indexOf(INIT_CDATA);
            // lastIndexOf takes the final terminator, so text between the first opening marker and
            // the last closing marker is kept, including any inner CDATA markers.
            int endCData = rawResponse.lastIndexOf(END_CDATA);

            // With no opening marker, no closing marker, or markers in the wrong order, the whole
            // response is used unchanged.
            if (startCData > -1 && endCData > -1 && endCData > startCData) {
                extracted = rawResponse.substring(startCData + INIT_CDATA.length(), endCData);
                LOGGER.info("Found CDATA, extracting response: {}", extracted);
            }
            else {
                extracted = rawResponse;
                LOGGER.info("CDATA not found, returning raw data: {}", extracted);
            }
        }

        // When the whole response parses as JSON but the extracted part does not, the extract is
        // treated as the inside of a JSON string and its escapes are undone, for example \"a\"
        // becomes "a".
        if (isValidJson(rawResponse) && !isValidJson(extracted)) {
            extracted = unescapeJson(extracted);
        }

        LOGGER.info("Extracted response: {}", extracted);

        String result;
        if (isValidJson(extracted)) {
            // For example, <r><![CDATA[{"a":1}]]></r> gives { "CDATA": {"a":1}}.
            result = "{ \"CDATA\": " + extracted + "}";
        }
        else {
            result = "{ \"CDATA\": \"" + escapeJson(extracted) + "\"}";
        }

        return result;
    }

    private boolean isValidJson(final String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            ObjectMapperWrapper.getReader().readTree(value);
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    private String unescapeJson(final String value) {
        try {
            // Wrapping the value in quotes and parsing it reads it as a JSON string literal,
            // decoding its escapes; if that parse fails the value is returned unchanged.
            return ObjectMapperWrapper.getReader().readTree("\"" + value + "\"").textValue();
        } catch (final Exception e) {
            return value;
        }
    }

    private String escapeJson(final String value) {
        if (value == null) {
            return "";
        }
        try {
            JsonNode node = ObjectMapperWrapper.getMapper().valueToTree(value);
            // JsonNode.toString() include le virgolette che Jackson aggiunge automaticamente
            // per le stringhe, quindi le rimuoviamo e restituiamo il contenuto escaped "puro"
            String quoted = node.toString();
            // Serializing a string value gives the quoted, escaped JSON literal; stripping the
            // first and last character leaves only the escaped content.
            return quoted.substring(1, quoted.length() - 1);
        } catch (final Exception e) {
            return value;
        }
    }
}
