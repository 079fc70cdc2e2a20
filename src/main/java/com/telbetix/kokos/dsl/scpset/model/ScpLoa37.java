package com.telbetix.kokos.dsl.scpset.model;

/**
 * An A37 configuration member (SCP_SET): the gateway its ::A37.SUPPRV line names, or null.
 */
public class ScpLoa37 {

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
