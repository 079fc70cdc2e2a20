/*
 * Adds the DAM endpoint to the micro executor configuration, bound from the JSON key
 * damSvcEndpoint and keeping the field default when the key is absent.
 */
package com.telbetix.kokos.h53.me.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;

public class MeServiceConfig extends MicroExecutorConfiguration {

    @JsonProperty( "damSvcEndpoint" )
    String damSvcEndpoint = "http://dam-svc/static";

    public String getDamSvcEndpoint(){
        return this.damSvcEndpoint;
    }

    public void setDamSvcEndpoint(String damSvcEndpoint){
        this.damSvcEndpoint = damSvcEndpoint;
    }

}
