package com.telbetix.kokos.dsl.scpset.model;

/**
 * An A38 configuration member (SCP_SET): the gateway its ::A38.SUPPRV line names, or null.
 */
public class ScpLoa38 {

    /**
     * Null until a gateway is set.
     */
    private Gateway gateway;

    public Gateway getGateway() {
        return gateway;
    }

    public void setGateway(Gateway gateway) {
        this.gateway = gateway;
    }
}
