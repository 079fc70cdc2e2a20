/*
 * Pairs a FunDTO call description with the ExecutionContextDTO it runs in, as one JSON payload
 * with the keys fun and context. Either part that is null is left out of written JSON.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExecuteFunPayloadDTO {
    @JsonProperty("fun")
    private FunDTO fun;

    @JsonProperty("context")
    private ExecutionContextDTO context;

    public ExecuteFunPayloadDTO() {
    }

    public ExecuteFunPayloadDTO(FunDTO fun, ExecutionContextDTO context) {
        this.fun = fun;
        this.context = context;
    }

    public FunDTO getFun() {
        return fun;
    }

    public void setFun(FunDTO fun) {
        this.fun = fun;
    }

    public ExecutionContextDTO getContext() {
        return context;
    }

    public void setContext(ExecutionContextDTO context) {
        this.context = context;
    }
}
