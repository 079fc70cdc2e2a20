/*
 * Reverse-proxies requests whose URI matches the pattern to the rewritten replacement URI,
 * starting itself when constructed.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.dam;

import org.eclipse.jetty.proxy.ProxyHandler;

public class UploadAssetHandler extends ProxyHandler.Reverse {
    public UploadAssetHandler(String uriPattern, String uriReplacement) throws Exception {
        super(uriPattern, uriReplacement);
        this.doStart();
    }
}
