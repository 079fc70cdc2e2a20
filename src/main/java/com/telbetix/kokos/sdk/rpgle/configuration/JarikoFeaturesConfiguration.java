/*
 * Jariko feature switches read from the YAML; chain caching starts enabled and is handed on by
 * ConfigurationManager.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

public class JarikoFeaturesConfiguration {
    private boolean cacheChainFlag = true;

    public void setCacheChainEnabled(boolean cacheChainFlag){
        this.cacheChainFlag = cacheChainFlag;
    }

    public boolean getCacheChainFlag(){
        return cacheChainFlag;
    }

}
