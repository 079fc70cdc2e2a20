/*
 * Adds two nested sections, read from the "jariko" and "jardis" keys, to the base configuration.
 * Both start as non-null defaults so getters work when a key is absent.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;

public class MicroExecutorRpgleConfiguration extends MicroExecutorConfiguration {

    @JsonProperty("jariko")
    private JarikoConfiguration jariko = new JarikoConfiguration();

    @JsonProperty("jardis")
    private JardisConfiguration jardis = new JardisConfiguration();

    public JarikoConfiguration getJariko() {
        return jariko;
    }

    public void setJariko(JarikoConfiguration jariko) {
        this.jariko = jariko;
    }

    public JardisConfiguration getJardis() {
        return jardis;
    }

    public void setJardis(JardisConfiguration jardis) {
        this.jardis = jardis;
    }
}
