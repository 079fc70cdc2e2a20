/*
 * A JSON-bound bean for an action its client runs. It names what to run (fun, alias, exec) and
 * whether to run it asynchronously. It also carries a transformer before and after, each with its
 * own variable, and a type with a free parameter. Every accessor reads or replaces a field
 * directly. With NON_NULL, unset fields are left out of the written JSON, and unknown properties
 * are ignored when reading.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An action a data structure asks its client to run: a FUN (under an alias), possibly async, with
 * transformers applied before and after it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixAction {

    @JsonProperty("fun")
    private String fun;

    @JsonProperty("alias")
    private String alias;

    @JsonProperty("exec")
    private String exec;

    /**
     * Boxed Boolean, so null means not stated; isAsync returns it as is, and unboxing it into a
     * boolean throws when it is unset.
     */
    @JsonProperty("async")
    private Boolean async;

    @JsonProperty("transformerPre")
    private String transformerPre;

    @JsonProperty("transformerPreVar")
    private String transformerPreVar;

    @JsonProperty("transformerPost")
    private String transformerPost;

    @JsonProperty("transformerPostVar")
    private String transformerPostVar;

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public Boolean isAsync() {
        return async;
    }

    public void setAsync(Boolean async) {
        this.async = async;
    }

    public String getTransformerPre() {
        return transformerPre;
    }

    public void setTransformerPre(String transformerPre) {
        this.transformerPre = transformerPre;
    }

    public String getTransformerPreVar() {
        return transformerPreVar;
    }

    public void setTransformerPreVar(String transformerPreVar) {
        this.transformerPreVar = transformerPreVar;
    }

    public String getTransformerPost() {
        return transformerPost;
    }

    public void setTransformerPost(String transformerPost) {
        this.transformerPost = transformerPost;
    }

    public String getTransformerPostVar() {
        return transformerPostVar;
    }

    public void setTransformerPostVar(String transformerPostVar) {
        this.transformerPostVar = transformerPostVar;
    }

    /**
     * Jackson binds this by constant name (EXECUTE, CLOSE, REFRESH), so case-insensitive or
     * bracketed text such as REFRESH(5) needs TelbetixActionType.fromString.
     */
    @JsonProperty("type")
    private TelbetixActionType type;
    /**
     * Unlike the other fields it has no JsonProperty annotation; Jackson still binds it as
     * parameter through its public getter and setter.
     */
    private String parameter;

    public TelbetixActionType getType() {
        return type;
    }

    public void setType(TelbetixActionType type) {
        this.type = type;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
