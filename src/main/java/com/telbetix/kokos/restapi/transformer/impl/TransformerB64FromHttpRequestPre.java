/*
 * Wraps the parsed request body as {"body": ...}, serializes that object to JSON and returns it
 * Base64-encoded as UTF-8, logging both the body and the result. The vars in the context are not
 * read.
 */
package com.telbetix.kokos.restapi.transformer.impl;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telbetix.kokos.restapi.transformer.PreTransformer;
import com.telbetix.kokos.restapi.transformer.PreTransformerContext;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformerB64FromHttpRequestPre implements PreTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransformerB64FromHttpRequestPre.class);

    @Override
    public String pre(PreTransformerContext context) {

        ObjectNode response = ObjectMapperWrapper.getMapper().createObjectNode();

        LOGGER.info("Body: {}", context.getBodyNode() != null ? context.getBodyNode().toString() : "no body found");
        // For example, a body {"a":1} yields the Base64 of {"body":{"a":1}}.
        response.set("body", context.getBodyNode());

        String b64Response = Base64.getEncoder().encodeToString(response.toString().getBytes(StandardCharsets.UTF_8));
        LOGGER.info("B64Response: {}", b64Response);

        return b64Response;
    }
}
