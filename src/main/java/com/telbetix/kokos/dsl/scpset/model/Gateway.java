package com.telbetix.kokos.dsl.scpset.model;

/**
 * The gateway an A37/A38 configuration names: its address and whether it is active.
 */
public class Gateway {

    private String adress;
    /**
     * False until setActive is called.
     */
    private boolean active;

    public String getAdress() {
        return adress;
    }

    public void setAdress(String adress) {
        this.adress = adress;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
