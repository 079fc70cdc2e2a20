/*
 * Carries a single identifier string with a plain getter and setter.
 */
package com.telbetix.kokos.sdk.model.data;

public class DynamismTarget {

    String id;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
