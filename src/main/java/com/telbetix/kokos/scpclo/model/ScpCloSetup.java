/*
 * Holds a session script's variables in a list that starts empty, so a setup built without
 * variables reports none rather than null.
 */
package com.telbetix.kokos.scpclo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The variables of a session.
 */
public class ScpCloSetup {
    private List<ScpCloVariable> variables = new ArrayList<>();

    public List<ScpCloVariable> getVariables() { return variables; }
    public void setVariables(List<ScpCloVariable> variables) { this.variables = variables; }
}
