/*
 * Maps each pre-transformer code, the constant name, to a supplier of its implementation.
 * TransformerFactory finds the constant with valueOf and calls create once per code.
 */
package com.telbetix.kokos.restapi.transformer;

import com.telbetix.kokos.restapi.transformer.impl.TransformerB64FromHttpRequestPre;

import java.util.function.Supplier;

public enum PreTransformerType {
    B64_FROM_HTTP_REQUEST(TransformerB64FromHttpRequestPre::new);

    private final Supplier<PreTransformer> factory;

    PreTransformerType(Supplier<PreTransformer> factory) {
        this.factory = factory;
    }

    public PreTransformer create() {
        return factory.get();
    }
}
