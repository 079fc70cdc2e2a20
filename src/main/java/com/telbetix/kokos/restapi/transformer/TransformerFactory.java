/*
 * Resolves transformer codes to instances and caches one instance per code in thread-safe maps, so
 * every caller shares the same object for a code.
 */
package com.telbetix.kokos.restapi.transformer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransformerFactory {

    private static final Map<String, PreTransformer> PRE_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, PostTransformer> POST_CACHE = new ConcurrentHashMap<>();

    private TransformerFactory() {
    }

    public static PreTransformer getPreTransformer(String code) {
        // An unknown code makes valueOf throw IllegalArgumentException, which stores nothing in
        // the cache and reaches the caller; a null code is rejected by ConcurrentHashMap.
        return PRE_CACHE.computeIfAbsent(code, c -> PreTransformerType.valueOf(c).create());
    }

    public static PostTransformer getPostTransformer(String code) {
        return POST_CACHE.computeIfAbsent(code, c -> PostTransformerType.valueOf(c).create());
    }
}
