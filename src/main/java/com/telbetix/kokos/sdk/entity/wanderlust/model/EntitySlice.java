/*
 * Holds one slice's OAV values in insertion order, plus a set of OAV keys kept apart as null. Both
 * getters return the live collections.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class EntitySlice {

    private LinkedHashMap<String,Object> oavs = new LinkedHashMap<>();
    /**
     * Final, so callers fill the set returned by getNullOavs rather than replacing it.
     */
    private final Set<String> nullOavs = new HashSet<>();

    public Set<String> getNullOavs() {
        return nullOavs;
    }

    public LinkedHashMap<String,Object> getOavs() {
        return oavs;
    }

    public void setOavs(LinkedHashMap<String,Object> oavs) {
        this.oavs = oavs;
    }

}
