package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.model.KokosException;

import java.util.List;

/**
 * Classe rappresentante la struttura base comune fra tutte le strutture che possono essere disegnate dal client
 * Dalla quale tutte le altre strutture dovrebbero estenderla
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class TelbetixDataStructure {

    /**
     * These fields have no annotations. They are written through the public getters and dropped
     * when null.
     */
    private List<TelbetixMessage> messages;

    private ServiceInfo serviceInfo;

    private DebugInfo debugInfo;

    /**
     * Variables di intera struttura
     */
    private List<TelbetixVar> variables;

    /**
     * @return Il tipo di struttura che si sta utilizzando. Valorizzato attraverso le costanti di {@link TelbetixDataStructureType}
     */
    public abstract String getType();

    public List<TelbetixMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<TelbetixMessage> messages) {
        this.messages = messages;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public List<TelbetixVar> getVariables() {
        return variables;
    }

    public void setVariables(List<TelbetixVar> variables) {
        this.variables = variables;
    }

    /**
     * Builds a new ObjectMapper on each call. NON_NULL is set on the mapper too, so nulls are
     * dropped also in nested types without the annotation. Jackson failures come back as
     * KokosException.
     */
    public byte[] toBytes() throws KokosException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return mapper.writeValueAsString(this).getBytes();
        } catch (JsonProcessingException e) {
            throw new KokosException("Unable to convert data structure to json", e);
        }

    }

}
