/*
 * Mutable bean describing one action, read and written by Jackson: an alias, the fun template that
 * ActionFunBuilder expands, an async flag, and optional pre and post transformer codes with their
 * variable maps. ActionFunBuilder passes a non-blank transformerPre to TransformerFactory, which
 * resolves it by PreTransformerType constant name, so the text must match that name exactly. The
 * NON_NULL annotations leave absent transformer settings out of serialized output instead of
 * writing them as null.
 */
package com.telbetix.kokos.restapi.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

public class Action {

    private String alias;
    private String fun;

    /**
     * Boxed so an absent flag stays null rather than defaulting to false; callers must handle null
     * before unboxing.
     */
    private Boolean async;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String transformerPre;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String transformerPost;

    /**
     * Handed unchanged to the pre transformer as PreTransformerContext vars and may be null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, String> transformerPreVar;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, String> transformerPostVar;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    /**
     * Returns the same value as getAsync; both accessors read the one field.
     */
    public Boolean isAsync() {
        return async;
    }

    public Boolean getAsync() {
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

    public String getTransformerPost() {
        return transformerPost;
    }

    public void setTransformerPost(String transformerPost) {
        this.transformerPost = transformerPost;
    }

    public Map<String, String> getTransformerPreVar() {
        return transformerPreVar;
    }

    public void setTransformerPreVar(Map<String, String> transformerPreVar) {
        this.transformerPreVar = transformerPreVar;
    }

    public Map<String, String> getTransformerPostVar() {
        return transformerPostVar;
    }

    public void setTransformerPostVar(Map<String, String> transformerPostVar) {
        this.transformerPostVar = transformerPostVar;
    }

    @Override
    public String toString() {
        // The two variable maps are left out of this text.
        return "{ " + "alias='" + getAlias() + '\'' +
                ", " + "fun='" + getFun() + '\'' +
                ", " + "async='" + isAsync() + '\'' +
                ", " + "transformerPre='" + getTransformerPre() + '\'' +
                ", " + "transformerPost='" + getTransformerPost() + '\'' +
                '}';
    }
}
