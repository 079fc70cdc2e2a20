package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Navigation flags for one app. Each flag defaults to true when left out of the YAML, but only if
 * the navigation section itself is present.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class AppNavigationConfiguration {

    // When the whole navigation section is missing, the App gets no AppNavigation at all, not one
    // with these defaults.
    @JsonProperty ("useTooltip")
    private boolean useTooltip = true;

    @JsonProperty ("useToolbarState")
    private boolean useToolbarState = true;

    @JsonProperty ("useAdditionalColumns")
    private boolean useAdditionalColumns = true;

    /**
     * Use tooltip in bar and list panel
     * 
     * @return
     */
    public boolean useTooltip() {
        return useTooltip;
    }

    /**
     * Use tooltip in bar and list panel
     * 
     * @param useTooltip
     */
    public void setUseTooltip(boolean useTooltip) {
        this.useTooltip = useTooltip;
    }

    /**
     * Remember the state of visibility of the toolbar
     * 
     * @return
     */
    public boolean useToolbarState() {
        return useToolbarState;
    }
    
    /**
     * Remember the state of visibility of the toolbar
     * 
     * @param useToolbarState
     */
    public void setUseToolbarState(boolean useToolbarState) {
        this.useToolbarState = useToolbarState;
    }
    
    /**
     * Show additional columns in panel content
     * 
     * @return
     */
    public boolean useAdditionalColumns() {
        return useAdditionalColumns;
    }
    
    /**
     * Show additional columns in panel content
     * 
     * @param useAdditionalColumns
     */
    public void setUseAdditionalColumns(boolean useAdditionalColumns) {
        this.useAdditionalColumns = useAdditionalColumns;
    }

}
