/*
 * Holds the trace limits and the excluded trace kinds, and derives from the two limits whether
 * tracing is on at all.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telbetix.rpgparser.interpreter.JarikoTraceKind;

import java.util.ArrayList;
import java.util.List;

public class JarikoTracesConfiguration {
    /**
     * Both limits default to 0, so a new instance reports tracing as disabled until one limit is
     * set above zero.
     */
    private int maxJarikoTraces = 0;
    private int maxRpgTraces = 0;
    /**
     * Defaults to an empty list; the setter can replace it with any list, including null.
     */
    private List<JarikoTraceKind> excludeJarikoTraces = new ArrayList<>();

    public void setMaxJarikoTraces(int maxJarikoTraces) {
        this.maxJarikoTraces = maxJarikoTraces;
    }

    public int getMaxJarikoTraces() {
        return maxJarikoTraces;
    }

    public void setMaxRpgTraces(int maxRpgTraces) {
        this.maxRpgTraces = maxRpgTraces;
    }

    public int getMaxRpgTraces() {
        return maxRpgTraces;
    }

    public List<JarikoTraceKind> getExcludeJarikoTraces() {
        return excludeJarikoTraces;
    }

    public void setExcludeJarikoTraces(List<JarikoTraceKind> excludeJarikoTraces) {
        this.excludeJarikoTraces = excludeJarikoTraces;
    }

    @JsonIgnore
    public boolean isTracingEnabled() {
        return maxJarikoTraces > 0 || maxRpgTraces > 0;
    }
}
