/*
 * Adds two JSON-bound settings to MicroExecutorConfiguration: the class name of the data provider
 * to use and the legacy data provider's URL. Each keeps its field default when the JSON leaves the
 * property out.
 */
package com.telbetix.kokos.mcp.server.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;

public class McpServerConfiguration extends MicroExecutorConfiguration  {

    /**
     * Holds a fully qualified class name as a string, not a provider instance.
     */
    @JsonProperty("dataProvider")
    private String dataProvider = "com.telbetix.kokos.mcp.server.connectors.StandardDataProvider";
    
    @JsonProperty("legacyDataProviderUrl")
    private String legacyDataProviderUrl = "https://dataprovider.example";

    public String getLegacyDataProviderUrl() {
        return legacyDataProviderUrl;
    }

    public void setLegacyDataProviderUrl(String legacyDataProviderUrl) {
        this.legacyDataProviderUrl = legacyDataProviderUrl;
    }
    
    public String getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(String dataProvider) {
        this.dataProvider = dataProvider;
    }
}
