package com.telbetix.kokos.sdk.model;

/**
 * The flow a FUN runs inside: its id (empty when the FUN runs outside a flow), name, the number
 * of FUNs to execute, the FUN that started it and how many steps are done.
 */
public class FlowContext {

    /**
     * The no-argument constructor leaves flowId, flowName and fun null, so outside a flow the id
     * reads as null.
     */
    private String flowId;
    private String flowName;
    private int funToExecute;
    private String fun;
    /**
     * Only funToExecute and progress have setters; id, name and starting FUN are fixed once
     * constructed. Nothing ties progress to funToExecute or keeps it below it.
     */
    private int progress = 0;

    public FlowContext() {
    }

    public FlowContext(String flowId, String flowName, int funToExecute, String fun) {
        this.flowId = flowId;
        this.flowName = flowName;
        this.funToExecute = funToExecute;
        this.fun = fun;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowName() {
        return flowName;
    }

    public int getFunToExecute() {
        return funToExecute;
    }

    public void setFunToExecute(int funToExecute) {
        this.funToExecute = funToExecute;
    }

    public String getFun() {
        return fun;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
