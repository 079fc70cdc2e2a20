package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * This class represent the base structure of Telbetix Data
 * In this class you can find the following attributes:
 * {@code type, serviceInfo, debugInfo, setup, messages,
 * variables, actions, buttons, redirectFun, cover}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class TelbetixDataStructure {

    @JsonProperty("type")
    private String type;

    @JsonProperty("serviceInfo")
    private ServiceInfo serviceInfo;

    @JsonProperty("debugInfo")
    private DebugInfo debugInfo;

    @JsonProperty("setup")
    private TelbetixSetup setup;

    @JsonProperty("messages")
    private List<TelbetixMessage> messages;

    @JsonProperty("variables")
    private List<TelbetixVariable> variables;

    @JsonProperty("actions")
    private List<TelbetixAction> actions;

    @JsonProperty("buttons")
    private List<TelbetixDataNode> buttons;

    @JsonProperty("redirectFun")
    private String redirectFun;

    @JsonProperty("cover")
    private TelbetixCover cover;

    /**
     * Get the data structure type
     *
     * @return The data structure type
     */
    public String getType() {
        return type;
    }

    /**
     * Set the data structure type
     *
     * @param type The data structure type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Get the data structure service info
     *
     * @return The data structure service info
     */
    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    /**
     * Set the data structure service info
     *
     * @param serviceInfo The data structure service info to set
     */
    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    /**
     * Get the data structure debug info
     *
     * @return The data structure debug info
     */
    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    /**
     * Set the data structure debug info
     *
     * @param debugInfo The data structure debug info to set
     */
    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    /**
     * Get the data structure setup
     *
     * @return The data structure setup
     */
    public TelbetixSetup getSetup() {
        return setup;
    }

    /**
     * Set the data structure setup
     *
     * @param setup The data structure setup to set
     */
    public void setSetup(TelbetixSetup setup) {
        this.setup = setup;
    }

    /**
     * Get the data structure messages
     *
     * @return The data structure messages
     */
    public List<TelbetixMessage> getMessages() {
        return messages;
    }

    /**
     * Set the data structure messages
     *
     * @param messages The data structure messages to set
     */
    public void setMessages(List<TelbetixMessage> messages) {
        this.messages = messages;
    }

    /**
     * Get the data structure variables
     *
     * @return The data structure variables
     */
    public List<TelbetixVariable> getVariables() {
        return variables;
    }

    /**
     * Set the data structure variables
     *
     * @param variables The data structure variables to set
     */
    public void setVariables(List<TelbetixVariable> variables) {
        this.variables = variables;
    }

    /**
     * Get the data structure actions
     *
     * @return The data structure actions
     */
    public List<TelbetixAction> getActions() {
        return actions;
    }

    /**
     * Set the data structure actions
     *
     * @param actions The data structure actions to set
     */
    public void setActions(List<TelbetixAction> actions) {
        this.actions = actions;
    }

    /**
     * Get the data structure buttons
     *
     * @return The data structure buttons
     */
    public List<TelbetixDataNode> getButtons() {
        return buttons;
    }

    /**
     * Set the data structure buttons
     *
     * @param buttons The data structure buttons to set
     */
    public void setButtons(List<TelbetixDataNode> buttons) {
        this.buttons = buttons;
    }

    /**
     * Method for casting from TelbetixDataStructure to TelbetixDataTable
     *
     * @return the same object as TelbetixDataTable
     */
    public TelbetixDataTable asTelbetixDataTable(){
        // Throws ClassCastException when the instance is not a TelbetixDataTable; no check is made
        // first.
        return (TelbetixDataTable) this;
    }

    /**
     * Method for casting from TelbetixDataStructure to TelbetixDataTree
     *
     * @return the same object as TelbetixDataTree
     */
    public TelbetixDataTree asTelbetixDataTree(){
        // Throws ClassCastException when the instance is not a TelbetixDataTree.
        return (TelbetixDataTree) this;
    }

    /**
     * @return the redirect function
     */
    public String getRedirectFun() {
        return redirectFun;
    }

    /**
     * Sets the redirect function
     * @param redirectFun the function to redirect
     */
    public void setRedirectFun(String redirectFun) {
        this.redirectFun = redirectFun;
    }

    /**
     * @return the TelbetixCover
     */
    public TelbetixCover getCover() {
        return cover;
    }

    /**
     * Sets the telbetix cover
     * @param cover the TelbetixCover
     */
    public void setCover(TelbetixCover cover) {
        this.cover = cover;
    }

}
