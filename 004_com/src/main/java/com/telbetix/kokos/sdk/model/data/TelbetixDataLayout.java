package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe rappresentante un layout di una singola riga di una {@link TelbetixDataStructure} con dati tabellari
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataLayout extends TelbetixDataStructure {

    /**
     * Has no annotation, so it reaches the JSON only through getType(). Always the LAY
     * description, "TelbetixDataLayout".
     */
    protected String type = TelbetixDataStructureType.LAY.getDescription();

    /**
     * Se true, il layout viene mostrato orizzontalmente
     */
    @JsonProperty("horizontal")
    private boolean horizontal;

    /**
     * Dettaglia la struttura della struttura di dati tabellari
     */
    @JsonProperty("sections")
    private List<TelbetixDataLayoutSection> sections = new ArrayList<>();

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * Starts as an empty list, so with no sections it is written as [] rather than dropped. The
     * list is returned as is, so callers can add to it directly.
     */
    public List<TelbetixDataLayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<TelbetixDataLayoutSection> sections) {
        this.sections = sections;
    }

    @Override
    public String getType() {
        return this.type;
    }
}
