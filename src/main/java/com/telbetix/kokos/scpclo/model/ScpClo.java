package com.telbetix.kokos.scpclo.model;

/**
 * A session variables script (SCP_CLO source): its setup holds the variables.
 */
public class ScpClo {
    /**
     * Defaults to an empty setup, so a new ScpClo has no variables rather than a null setup.
     */
    private ScpCloSetup setup = new ScpCloSetup();

    public ScpCloSetup getSetup() { return setup; }
    public void setSetup(ScpCloSetup setup) { this.setup = setup; }
}
