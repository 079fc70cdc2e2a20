/*
 * Maps each post-transformer code, the constant name, to a supplier of its implementation.
 * TransformerFactory finds the constant with valueOf and calls create once per code.
 */
package com.telbetix.kokos.restapi.transformer;

import com.telbetix.kokos.restapi.transformer.impl.TransformerCDATAFromXML;

import java.util.function.Supplier;

public enum PostTransformerType {
    CDATA_FROM_XML(TransformerCDATAFromXML::new);

    private final Supplier<PostTransformer> factory;

    PostTransformerType(Supplier<PostTransformer> factory) {
        this.factory = factory;
    }

    /**
     * Each call builds a new instance; reuse comes from the factory cache.
     */
    public PostTransformer create() {
        return factory.get();
    }
}
