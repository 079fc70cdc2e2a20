/*
 * Describes a data source of type ODATA_SERVICE, holding an API value, a parameters string and an
 * OData version string.
 */
package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ODataServiceSourceDefinition extends DataSourceDefinition {
    /**
     * The constructor copies this constant into the inherited type field, so every instance
     * reports ODATA_SERVICE.
     */
    @JsonIgnore
    public final static String TYPE = "ODATA_SERVICE";

    private String api;
    private String parameters;
    private String odataVersion;

    public ODataServiceSourceDefinition() {
        super.setType(TYPE);
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getOdataVersion() {
        return odataVersion;
    }
    
    public void setOdataVersion(String odataVersion) {
        this.odataVersion = odataVersion;
    }



}
