/*
 * Holds three on/off navigation options of an app's client, each starting true, so an instance
 * that is never set enables all of them.
 */
package com.telbetix.kokos.sdk.model;

/**
 * Navigation options of an app's client: tooltips, toolbar state and additional columns.
 */
public class AppNavigation {

    /**
     * Because the defaults are true, a setter call is needed only to turn an option off.
     */
    private boolean useTooltip = true;
    private boolean useToolbarState = true;
    private boolean useAdditionalColumns = true;

    public boolean useTooltip() {
        return useTooltip;
    }

    public void setUseTooltip(boolean useTooltip) {
        this.useTooltip = useTooltip;
    }

    public boolean useToolbarState() {
        return useToolbarState;
    }

    public void setUseToolbarState(boolean useToolbarState) {
        this.useToolbarState = useToolbarState;
    }

    public boolean useAdditionalColumns() {
        return useAdditionalColumns;
    }

    public void setUseAdditionalColumns(boolean useAdditionalColumns) {
        this.useAdditionalColumns = useAdditionalColumns;
    }
}
